/*
 * A value source that reads a feature flag by its key from a TargetingSnapshot and writes that key
 * into JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A feature flag by name
class BooleanValueSource implements ValueSource {
    private final String key;

    BooleanValueSource(String key) {
        this.key = key;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put("", key);
    }

    @Override
    public boolean isVersion(TargetingSnapshot store) {
        // A feature flag is never treated as a version value.
        return false;
    }

    @Override
    public Object getValue(TargetingSnapshot store) {
        // Returns whatever the snapshot's feature flags hold under this key.
        return store.getFeatureFlags().get(key);
    }
}
