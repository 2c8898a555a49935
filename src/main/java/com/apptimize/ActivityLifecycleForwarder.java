package com.apptimize;

import android.app.Activity;

/**
 * Simple activity lifecycle forwarder class
 */
class ActivityLifecycleForwarder implements ActivityCallbacks {
    final ActivityTracker tracker;

    private ActivityLifecycleForwarder(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onCreated(Activity activity) {
        tracker.onActivityCreated(activity);
    }

    @Override
    public void onDestroyed(Activity activity) {
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onResumed(Activity activity) {
        tracker.onActivityResumed(activity);
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onSaveState(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }
}
