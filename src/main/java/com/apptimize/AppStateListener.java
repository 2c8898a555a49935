/*
 * Receives background transitions, and foreground transitions with their Activity.
 */
package com.apptimize;

import android.app.Activity;

interface AppStateListener {
    void onBackground();

    void onForeground(Activity activity);
}
