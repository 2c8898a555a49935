/*
 * Resolves a value in two steps. The path picks a URL template from the snapshot's configuration,
 * and its placeholders are filled from the snapshot's variables and id. The resulting URL then
 * picks a fetched group list from the snapshot's groups.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The group list fetched from the URL that the server's template for this path resolves to
class GroupListValueSource implements ValueSource {
    private final String path;

    GroupListValueSource(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put("", path);
    }

    @Override
    public boolean isVersion(TargetingSnapshot store) {
        return false;
    }

    @Override
    public Object getValue(TargetingSnapshot store) {
        Object template = store.getConfiguration().getTemplates().get(path);
        // A missing template, a null URL, a URL with no group, or any exception while casting or
        // substituting all give null instead of an error.
        if (template == null) {
            return null;
        }
        try {
            String url = TriggerCondition.substitutePlaceholders((String) template, store.getVariables(), store.getSnapshotId());
            return url == null ? null : store.getGroups().get(url);
        } catch (Exception e) {
            return null;
        }
    }
}
