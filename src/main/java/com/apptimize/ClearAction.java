/*
 * A preference write step that clears every entry through the given editor; it reads neither prefs
 * nor owner.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearAction implements PreferenceWriter {
    final KeyValueStore owner;

    ClearAction(KeyValueStore owner) {
        this.owner = owner;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
