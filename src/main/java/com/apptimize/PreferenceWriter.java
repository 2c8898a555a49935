/*
 * Callback handed an existing SharedPreferences to read from and an Editor to write into; the
 * implementation decides which values move and how.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferenceWriter {
    public void write(SharedPreferences oldPreferences, SharedPreferences.Editor newPreferences);
}
