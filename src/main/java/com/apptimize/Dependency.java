/*
 * Parses and writes timestamped values, choosing the subclass from the JSON value's runtime type;
 * toJson writes the code-block marker back so fromJson rebuilds a CodeBlockSource.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A format-3 value with the time it was set
public abstract class Dependency {
    static int flag;

    // timestamp, value, code-block marker
    private static final String[] keys = {"", "", ""};

    private final long timestamp;

    Dependency(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    static Dependency fromJson(JSONObject json) throws JSONException {
        // getLong throws JSONException when the timestamp is absent, so every stored value needs
        // one.
        final long timestamp = json.getLong(keys[0]);
        final Object value = json.opt(keys[1]);
        if (value instanceof JSONArray) {
            return new ListSource(timestamp, ConfigEntry.listFromJson((JSONArray) value));
        }
        // A Long is narrowed by intValue, so one outside int range wraps; for example 2^32 + 5
        // becomes 5.
        if (value instanceof Integer || value instanceof Long) {
            return new IntegerSource(timestamp, ((Number) value).intValue());
        }
        if (value instanceof Number) {
            return new DoubleSource(timestamp, ((Number) value).doubleValue());
        }
        // A missing key or any other type, such as a Boolean, yields null text.
        final String text = value instanceof String ? (String) value : null;
        // Only non-numeric, non-array values can become CodeBlockSource; the marker is ignored for
        // arrays and numbers.
        if (json.optBoolean(keys[2])) {
            return new CodeBlockSource(timestamp, text);
        }
        return new StringSource(timestamp, text);
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(keys[0], timestamp);
        // put with a null value leaves the key out, which fromJson reads back as null text.
        json.put(keys[1], jsonValue());
        if (this instanceof CodeBlockSource) {
            json.put(keys[2], true);
        }
        return json;
    }

    abstract Object jsonValue() throws JSONException;
}
