/*
 * Wraps one private SharedPreferences file, named at construction, in a Store. The Store opens the
 * file lazily on first use and hands out readers and editors over it. Readers only read strings.
 * Editors stage puts and removes on one SharedPreferences.Editor and write them on commit. start
 * is synchronized and does its work only once, so the file is fetched a single time whichever
 * thread comes first.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;

// A persistent settings store over one SharedPreferences file.
public class SdkEnvironment {
    private final Store store;

    public SdkEnvironment(Context context, String name) {
        // The application context is kept, so the store holds no shorter-lived context.
        this.store = new Store(context.getApplicationContext(), name);
    }

    Store getStore() {
        return store;
    }

    // The start-up task: opening the store early loads its file before the first read.
    Store getTask() {
        return store;
    }

    static final class Store {
        private final Context context;
        private final String name;
        /**
         * Null until start runs; guarded by the store's lock.
         */
        private SharedPreferences preferences;

        Store(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        synchronized void start() {
            if (preferences == null) {
                preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            }
        }

        synchronized SharedPreferences preferences() {
            start();
            return preferences;
        }

        StoreTransaction openReader() {
            // Each reader captures the preferences once, and its reads return null for keys that
            // are not present.
            final SharedPreferences prefs = preferences();
            return new StoreTransaction() {
                @Override
                public String read(String key) {
                    return prefs.getString(key, null);
                }

                // A reader stages nothing, so its commit and close do nothing.
                @Override
                public void commit() {
                }

                @Override
                public void close() {
                }
            };
        }

        StoreEditor openEditor() {
            final SharedPreferences prefs = preferences();
            // One editor per StoreEditor, so the puts and removes made through it are applied
            // together at commit.
            final SharedPreferences.Editor editor = prefs.edit();
            return new StoreEditor() {
                @Override
                public String read(String key) {
                    return prefs.getString(key, null);
                }

                @Override
                public void put(String key, String value) {
                    editor.putString(key, value);
                }

                @Override
                public void remove(String key) {
                    editor.remove(key);
                }

                // Nothing queues request records in this store.
                @Override
                public void putAll(List<JSONObject> list) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void removeAll(List<RequestRecord> list) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void commit() {
                    // SharedPreferences commit writes synchronously on the calling thread.
                    editor.commit();
                }

                // Edits not committed before close are dropped with the editor.
                @Override
                public void close() {
                }
            };
        }
    }
}
