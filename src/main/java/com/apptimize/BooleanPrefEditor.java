/*
 * Records one boolean key and value, and writes them into the given SharedPreferences editor when
 * asked; the source preferences passed to write are not read.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefEditor implements PreferenceWriter {

    final String key;
    final boolean value;
    final KeyValueStore owner;

    BooleanPrefEditor(KeyValueStore keyValueStore, String key, boolean value) {
        this.owner = keyValueStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences from, SharedPreferences.Editor to) {
        to.putBoolean(this.key, this.value);
    }

}
