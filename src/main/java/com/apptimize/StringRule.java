/*
 * A rule holding one string; toJson wraps it in an object under the inherited key field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StringRule extends Rule {
    private final String value;

    StringRule(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    Object toJson() throws JSONException {
        return new JSONObject().put(key, value);
    }
}
