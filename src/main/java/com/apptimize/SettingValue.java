/*
 * A keyed setting that can be read, written and flagged for removal.
 */
package com.apptimize;

import org.json.JSONException;

public interface SettingValue<T> {
    String getKey();

    T getValue() throws JSONException;

    void setValue(T value);

    boolean shouldRemove();
}
