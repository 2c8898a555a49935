package com.apptimize;

import android.app.Activity;

// Work to run on the main thread once an Activity is resumed (Settings.withActivity).
abstract class ActivityCallback {
    public abstract void onActivityResumed(Activity activity);
}
