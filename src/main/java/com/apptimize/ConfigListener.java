/*
 * A callback interface with a single no-argument change notification.
 */
package com.apptimize;

public interface ConfigListener {
    void onConfigChanged();
}
