package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One of the two condition lists of a metadata node
public class Settings2 {
    static final Settings2 defaults = new Settings2(Collections.<TriggerCondition>emptyList());

    private static final String key = "";

    private final List<TriggerCondition> conditions;

    Settings2(List<TriggerCondition> conditions) {
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static Settings2 fromJson(JSONObject json, AppContext context) throws JSONException {
        final JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return defaults;
        }
        final List<TriggerCondition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(TriggerCondition.fromJson(array.getJSONObject(i), context));
        }
        return new Settings2(conditions);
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
