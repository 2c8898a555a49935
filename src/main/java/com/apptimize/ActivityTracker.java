/*
 * Receives an Activity when it is created and when it is resumed.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityTracker {

    void onActivityCreated(Activity activity);

    void onActivityResumed(Activity activity);
}
