/*
 * A process-wide singleton over one private SharedPreferences file named after this class. Reads
 * go straight to the preferences. Writes hand a PreferenceWriter to update, which opens an editor,
 * lets the writer change it and commits, all while holding the instance lock. Each method takes
 * the Context to use; init stores the application context that getContext returns.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

// The SDK's key/value preferences; every edit is committed before the call returns.
public class KeyValueStore {
    private static final String PREFERENCES_NAME = KeyValueStore.class.getName();
    private static final KeyValueStore instance = new KeyValueStore();

    private volatile Context context;
    private volatile AppContext owner;

    KeyValueStore() {
    }

    // The context of the SDK that keeps its preferences here
    static void register(AppContext context) {
        instance.owner = context;
    }

    public static KeyValueStore getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so no Activity is held. The
        // preferences file is opened once here and the result is discarded.
        this.context = context.getApplicationContext();
        preferences(this.context);
    }

    Context getContext() {
        return context;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        update(context, new PutStringAction(this, key, value));
    }

    public void putBoolean(Context context, String key, boolean value) {
        update(context, new BooleanPrefEditor(this, key, value));
    }

    public void clear(Context context) {
        update(context, new ClearAction(this));
    }

    /**
     * Synchronized on the singleton, so updates made through this class never overlap between edit
     * and commit.
     */
    public synchronized void update(Context context, PreferenceWriter writer) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The writer sees current values through preferences and makes changes only through the
        // editor, which the next line commits.
        writer.write(preferences, editor);
        editor.commit();
    }
}
