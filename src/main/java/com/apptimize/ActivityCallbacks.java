/*
 * Listener for seven activity lifecycle steps, each given only the Activity. Unlike the platform's
 * callbacks, no Bundle is passed on create or save-state.
 */
package com.apptimize;

import android.app.Activity;

// Per-activity lifecycle listener, fed by ActivityLifecycleDispatcher.
public interface ActivityCallbacks {

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
