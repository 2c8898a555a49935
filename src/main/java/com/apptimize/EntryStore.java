/*
 * All writes go through one lazily created SharedPreferences editor and reach storage only on
 * commit(), while close() throws pending edits away; read() and load() see committed values only,
 * and load() orders entries by numeric id.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

// The upload queue on disk: one preference per queued entry (its id -> its upload form), so entries survive a restart
class EntryStore implements StoreEditor {
    static final String ID = "id";

    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    EntryStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Called only from synchronized methods, so at most one editor exists and successive puts and
     * removes batch into it.
     */
    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    @Override
    public String read(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public synchronized void put(String key, String value) {
        editor().putString(key, value);
    }

    @Override
    public void putAll(List<JSONObject> list) {
        for (JSONObject json : list) {
            // Keyed by the id field's text, so ids must be unique or a later entry overwrites an
            // earlier one.
            put(json.optString(ID), json.toString());
        }
    }

    @Override
    public synchronized void remove(String key) {
        editor().remove(key);
    }

    @Override
    public void removeAll(List<RequestRecord> list) {
        for (RequestRecord entry : list) {
            remove(entry.json.optString(ID));
        }
    }

    @Override
    public synchronized void commit() {
        if (editor != null) {
            // commit writes synchronously; the editor is then dropped so the next edit starts a
            // fresh batch.
            editor.commit();
            editor = null;
        }
    }

    // Drops the edits not committed
    @Override
    public synchronized void close() {
        editor = null;
    }

    // The stored entries, oldest first
    List<RequestRecord> load() {
        // Keyed by numeric id so values come out in ascending order; e.g. ids 12, 3, 7 load as 3,
        // 7, 12.
        TreeMap<Long, RequestRecord> entries = new TreeMap<>();
        for (Map.Entry<String, ?> stored : preferences.getAll().entrySet()) {
            try {
                final JSONObject json = new JSONObject((String) stored.getValue());
                // A loaded entry wraps the stored JSON as is and returns it from toJson, which
                // removeAll uses to find its key.
                RequestRecord entry = new RequestRecord() {
                    @Override
                    JSONObject toJson() {
                        return json;
                    }
                };
                entry.json = json;
                // getLong throws when id is missing, so such a value is skipped too; of two values
                // with the same id only one survives.
                entries.put(json.getLong(ID), entry);
            } catch (JSONException e) {
                // not an entry: left out
            }
        }
        return new ArrayList<>(entries.values());
    }
}
