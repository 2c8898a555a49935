/*
 * Resolves a value by name from a targeting snapshot. writeTo records the name in JSON, isVersion
 * asks whether the name is a property, and getValue looks the value up.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A user attribute or device property by name
class StringValueSource implements ValueSource {
    private final String key;

    StringValueSource(String key) {
        this.key = key;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put("", key);
    }

    @Override
    public boolean isVersion(TargetingSnapshot store) {
        return store.isProperty(key);
    }

    @Override
    public Object getValue(TargetingSnapshot store) {
        return store.lookup(key);
    }
}
