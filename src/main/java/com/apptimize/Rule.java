/*
 * fromJson picks the subclass: a string under key gives a StringRule holding it, and no string
 * gives a BytesRule; each subclass serializes itself.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One seed of a RuleSet's bucketing hash: a fixed string or the user's id
public abstract class Rule {
    static final String key = "";

    static Rule fromJson(JSONObject json) {
        final String value = json.optString(key, null);
        return value != null ? new StringRule(value) : new BytesRule();
    }

    abstract Object toJson() throws JSONException;
}
