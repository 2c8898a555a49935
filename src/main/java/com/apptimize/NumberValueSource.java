/*
 * getValue looks the key up in the targeting snapshot and coerces the result to a number or null;
 * isVersion always reports false.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A numeric user attribute or device property by name
class NumberValueSource implements ValueSource {
    private final String key;

    NumberValueSource(String key) {
        this.key = key;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put("", key);
    }

    @Override
    public boolean isVersion(TargetingSnapshot store) {
        return false;
    }

    @Override
    public Object getValue(TargetingSnapshot store) {
        Object value = store.lookup(key);
        if (value instanceof String) {
            try {
                // parseDouble trims spaces and accepts forms such as "1e3"; text such as "abc"
                // gives null, as does any value that is neither a string nor a number.
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return value instanceof Number ? value : null;
    }
}
