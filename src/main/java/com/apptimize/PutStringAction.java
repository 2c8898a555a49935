/*
 * A preference write step that puts one string under its key through the given editor; it reads
 * neither prefs nor owner.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutStringAction implements PreferenceWriter {
    final KeyValueStore owner;
    final String key;
    final String value;

    PutStringAction(KeyValueStore owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
