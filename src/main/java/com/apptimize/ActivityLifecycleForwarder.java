/*
 * Forwards only the created and resumed activity callbacks to an ActivityTracker and ignores the
 * other five lifecycle events.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Simple activity lifecycle forwarder class
 */
class ActivityLifecycleForwarder implements ActivityCallbacks {
    final ActivityTracker tracker;

    /**
     * The constructor is private, so instances can only be made by code inside this class.
     */
    private ActivityLifecycleForwarder(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        tracker.onActivityCreated(activity);
    }

    /**
     * Destruction is not forwarded, so the tracker hears only about creation and resume.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
