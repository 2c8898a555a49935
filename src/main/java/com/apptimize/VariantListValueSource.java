/*
 * Compares against the snapshot's variant list exactly as stored, never as a version; writeTo
 * records only the script string.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The user's list of enrolled variants (each a map of values), matched as a whole
class VariantListValueSource implements ValueSource {
    private final String script;
    private final AppContext context;

    VariantListValueSource(String script, AppContext context) {
        this.script = script;
        this.context = context;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put("", script);
    }

    @Override
    public boolean isVersion(TargetingSnapshot store) {
        return false;
    }

    @Override
    public Object getValue(TargetingSnapshot store) {
        // Returns the snapshot's own list, not a copy.
        return store.getVariantList();
    }
}
