/*
 * Keeps one ExperimentState in memory, guarded by the object's monitor, and mirrors it under a key
 * equal to the class's simple name in the environment's store. The constructor loads it, and save
 * replaces and writes it at once. reload and persist resync in either direction. Unreadable or
 * malformed data is logged and leaves the state null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The ExperimentState ConfigSyncManager works from, kept in an SdkEnvironment's store
public class ExperimentStore {
    private static final String KEY = ExperimentStore.class.getSimpleName();
    private final SdkEnvironment environment;
    private final AppContext context;
    final boolean local;
    private ExperimentState state;

    public ExperimentStore(SdkEnvironment environment, AppContext context, boolean local) {
        this.environment = environment;
        this.context = context;
        this.local = local;
        reload();
    }

    synchronized ExperimentState load() {
        return state;
    }

    synchronized void save(ExperimentState holder) {
        state = holder;
        persist();
    }

    // Reads the stored state again
    synchronized void reload() {
        // Cleared first, so a missing or bad stored value yields null rather than keeping the
        // previous state.
        state = null;
        StoreTransaction reader = environment.getStore().openReader();
        String json = reader.read(KEY);
        // The reader is closed before parsing, so the store is not held while the JSON is read.
        reader.close();
        if (json == null) {
            return;
        }
        try {
            state = ExperimentState.fromJson(new JSONObject(json), context);
        } catch (JSONException | RuntimeException e) {
            Logger.warningThrowable(KEY, json, e);
        }
    }

    // Writes the state held now
    synchronized void persist() {
        StoreEditor editor = environment.getStore().openEditor();
        try {
            if (state == null) {
                // A null state removes the key, so a later reload also yields null.
                editor.remove(KEY);
            } else {
                editor.put(KEY, state.toJson().toString());
            }
            editor.commit();
        } catch (JSONException | RuntimeException e) {
            // A failed serialization skips the commit, leaving the stored value as it was; the
            // editor is closed either way.
            Logger.warningThrowable(KEY, KEY, e);
        }
        editor.close();
    }
}
