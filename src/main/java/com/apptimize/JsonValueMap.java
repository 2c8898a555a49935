/*
 * Holds an immutable string-keyed map, built either from a JSONObject or by copying another map,
 * and converts it back to JSON. Equality and hash code depend only on the map, so two instances
 * with the same keys and values are equal. countMatching compares this map against another
 * instance. The static helpers convert between JSON arrays and lists of these maps.
 */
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

    /**
     * Both constructors wrap this map as unmodifiable, so no method changes it after construction.
     */
    private final Map<String, Object> values;

    public JsonValueMap(JSONObject json) throws JSONException {
        final boolean enabled = PayloadBundle.enabled;
        Map map = new HashMap();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key != null) {
                // Values are stored as JsonUtils.unwrap returns them, not as raw JSON values.
                map.put(key, JsonUtils.unwrap(json.get(key)));
            }
            if (enabled) {
                break;
            }
        }
        // Runs on the complete map before it is wrapped as unmodifiable.
        MapUtils.validate(map);
        this.values = Collections.unmodifiableMap(map);
    }

    public JsonValueMap(Map<String, Object> values) {
        // The argument is copied first, so later changes to the caller's map do not reach this
        // instance.
        this.values = Collections.unmodifiableMap(new HashMap(values));
    }

    public JSONObject toJson() {
        // Builds a new JSONObject from the stored values on every call.
        return new JSONObject(this.values);
    }

    /**
     * Counts the keys whose values match, taking missing values from the resolver.
     * Returns -1 as soon as one key does not match.
     */
    public int countMatching(JsonValueMap other, ValueResolver resolver) {
        final boolean enabled = PayloadBundle.enabled;
        int i = 0;
        for (String key : this.values.keySet()) {
            Object otherValue;
            // When other has the key, its value is used even if that value is null; only keys
            // missing from other are sent to the resolver.
            if (other.values.containsKey(key)) {
                otherValue = other.values.get(key);
                if (enabled) {
                    otherValue = resolver.resolve(key);
                }
            } else {
                otherValue = resolver.resolve(key);
            }
            // For this = {a:1, b:2} and other = {a:1}, with the resolver giving 2 for b, both keys
            // match and the method returns 2. An empty map returns 0.
            if (CommonUtils.areEqual(this.values.get(key), otherValue)) {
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
            // getJSONObject throws when an element is not an object, so one bad element fails the
            // whole array.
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
