package com.apptimize;

import android.app.Activity;

// App-level visibility events from ForegroundTracker.
public interface ActivityListener {

    // The app's last activity stopped and the app stayed in the background.
    void onBackground();

    // An activity started again after the app was in the background.
    void onForeground(Activity activity);

    // The first activity of the app started.
    void onLaunch(Activity activity);
}
