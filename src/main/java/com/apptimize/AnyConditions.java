/*
 * Turns an optional JSON array under one key into an immutable list of TriggerConditions, and puts
 * it back into JSON only when it has entries.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The condition list of a metadata node of which any one that holds makes the node active
public class AnyConditions {
    /**
     * A single shared empty instance, used for every node whose JSON lacks the key.
     */
    static final AnyConditions defaults = new AnyConditions(Collections.<TriggerCondition>emptyList());

    private static final String key = "";

    private final List<TriggerCondition> conditions;

    AnyConditions(List<TriggerCondition> conditions) {
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static AnyConditions fromJson(JSONObject json, AppContext context) throws JSONException {
        final JSONArray array = json.optJSONArray(key);
        if (array == null) {
            // A missing or non-array value yields the shared empty instance rather than failing.
            return defaults;
        }
        final List<TriggerCondition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // If any element is not a JSON object, getJSONObject throws and no AnyConditions is
            // built.
            conditions.add(TriggerCondition.fromJson(array.getJSONObject(i), context));
        }
        return new AnyConditions(conditions);
    }

    public void writeTo(JSONObject json) throws JSONException {
        // Nothing is written for an empty list, so [] read in is written back as no key at all.
        if (!conditions.isEmpty()) {
            json.put(key, TriggerCondition.toJsonArray(conditions));
        }
    }

    public List<TriggerCondition> getConditions() {
        return conditions;
    }
}
