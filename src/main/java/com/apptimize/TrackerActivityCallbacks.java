/*
 * Passes four Activity lifecycle events to its ViewTracker: creation and destruction go through
 * static ViewTracker methods that take the tracker, and resume and pause go through its instance
 * methods. Start, stop and save-state calls are received and ignored.
 */
package com.apptimize;

import android.app.Activity;

// ViewTracker's own Activity lifecycle listener.
class TrackerActivityCallbacks implements ActivityCallbacks {
    final ViewTracker tracker;

    TrackerActivityCallbacks(ViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        ViewTracker.onActivityCreated(tracker, activity);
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
        tracker.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ViewTracker.notifyActivityDestroyed(tracker, activity);
    }
}
