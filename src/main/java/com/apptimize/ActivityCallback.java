/*
 * A single callback that is given the Activity once it has resumed.
 */
package com.apptimize;

import android.app.Activity;

// Work to run on the main thread once an Activity is resumed (MainThread.withActivity).
abstract class ActivityCallback {
    public abstract void onActivityResumed(Activity activity);
}
