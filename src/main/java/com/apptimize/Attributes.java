package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One of the two condition lists of a metadata node
public class Attributes {
    static final Attributes empty = new Attributes(Collections.<TriggerCondition>emptyList());

    private static final String key = "";

    private final List<TriggerCondition> conditions;

    Attributes(List<TriggerCondition> conditions) {
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static Attributes fromJson(JSONObject json, AppContext context) throws JSONException {
        final JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return empty;
        }
        final List<TriggerCondition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(TriggerCondition.fromJson(array.getJSONObject(i), context));
        }
        return new Attributes(conditions);
    }

    public void writeTo(JSONObject json) throws JSONException {
        if (!conditions.isEmpty()) {
            json.put(key, TriggerCondition.toJsonArray(conditions));
        }
    }

    public List<TriggerCondition> getConditions() {
        return conditions;
    }
}
