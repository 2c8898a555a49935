/*
 * Parses a JSON array under one key into an immutable list of TriggerConditions, and writes it
 * back only when the list is not empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The condition list of a metadata node that must all hold for the node to be enabled
public class AllConditions {
    /**
     * A shared instance returned whenever the key is absent, so absent lists allocate nothing.
     */
    static final AllConditions empty = new AllConditions(Collections.<TriggerCondition>emptyList());

    private static final String key = "";

    private final List<TriggerCondition> conditions;

    AllConditions(List<TriggerCondition> conditions) {
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static AllConditions fromJson(JSONObject json, AppContext context) throws JSONException {
        final JSONArray array = json.optJSONArray(key);
        if (array == null) {
            // No array means the shared empty instance, not an error.
            return empty;
        }
        final List<TriggerCondition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A non-object element throws JSONException and fails the whole parse.
            conditions.add(TriggerCondition.fromJson(array.getJSONObject(i), context));
        }
        return new AllConditions(conditions);
    }

    public void writeTo(JSONObject json) throws JSONException {
        // An empty list writes no key, so an explicit empty array read in comes back out as an
        // absent key.
        if (!conditions.isEmpty()) {
            json.put(key, TriggerCondition.toJsonArray(conditions));
        }
    }

    public List<TriggerCondition> getConditions() {
        return conditions;
    }
}
