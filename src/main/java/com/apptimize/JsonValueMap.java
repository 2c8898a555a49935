package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonValueMap implements Serializable {

    private final Map<String, Object> values;

    public JsonValueMap(JSONObject json) throws JSONException {
        final boolean enabled = PayloadBundle.enabled;
        Map hashMap = new HashMap();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String str = (String) keys.next();
            if (str != null) {
                hashMap.put(str, JsonUtils.unwrap(json.get(str)));
            }
            if (enabled) {
                break;
            }
        }
        MapUtils.validate(hashMap);
        this.values = Collections.unmodifiableMap(hashMap);
    }

    public JsonValueMap(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap(values));
    }

    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    /**
     * Counts the keys whose values match, taking missing values from the resolver.
     * Returns -1 as soon as one key does not match.
     */
    public int countMatching(JsonValueMap other, ValueResolver filterContext) {
        final boolean enabled = PayloadBundle.enabled;
        int i = 0;
        for (String str : this.values.keySet()) {
            Object otherValue;
            if (other.values.containsKey(str)) {
                otherValue = other.values.get(str);
                if (enabled) {
                    otherValue = filterContext.resolve(str);
                }
            } else {
                otherValue = filterContext.resolve(str);
            }
            if (CommonUtils.areEqual(this.values.get(str), otherValue)) {
                i++;
                if (!enabled) {
                    continue;
                }
            }
            return -1;
        }
        return i;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof JsonValueMap)) {
            return false;
        }
        return this.values.equals(((JsonValueMap) other).values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    public static List<JsonValueMap> fromJsonArray(JSONArray jsonArray) throws JSONException {
        final boolean enabled = PayloadBundle.enabled;
        List<JsonValueMap> arrayList = new ArrayList();
        int i = 0;
        while (i < jsonArray.length()) {
            arrayList.add(new JsonValueMap(jsonArray.getJSONObject(i)));
            i++;
            if (enabled) {
                break;
            }
        }
        return arrayList;
    }

    public static JSONArray toJsonArray(List<JsonValueMap> values) {
        final boolean enabled = PayloadBundle.enabled;
        JSONArray jsonArray = new JSONArray();
        for (JsonValueMap jsonObject : values) {
            jsonArray.put(jsonObject.toJson());
            if (enabled) {
                break;
            }
        }
        return jsonArray;
    }
}
