/*
 * Exposes the tracker's LongPairStore through the SettingValue interface, so reads and writes go
 * straight to tracker._store: getValue serializes it to JSON and setValue replaces it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// ExperimentTracker's participation store as a setting of its SettingsStore
class LifecycleListener implements SettingValue<JSONObject> {
    /**
     * The key is the class's simple name, so renaming the class changes the key the value is
     * stored under.
     */
    private static final String KEY = LifecycleListener.class.getSimpleName();
    final ExperimentTracker tracker;

    LifecycleListener(ExperimentTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        return tracker._store.toJson();
    }

    @Override
    public void setValue(JSONObject value) {
        try {
            // A null value resets to an empty store; when parsing fails the old store stays and
            // only a warning is logged.
            tracker._store = value == null ? new LongPairStore() : LongPairStore.fromJson(value);
        } catch (JSONException e) {
            Logger.warningThrowable(ExperimentTracker.tag, KEY, e);
        }
    }

    @Override
    public boolean shouldRemove() {
        // Never asks for removal, so the setting is always kept.
        return false;
    }
}
