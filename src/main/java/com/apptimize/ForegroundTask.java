package com.apptimize;

// ActivityTracker2's background timer: the app stayed without a started activity.
class ForegroundTask extends SdkTask {
    final ActivityTracker2 tracker;

    ForegroundTask(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onEnterForeground();
    }
}
