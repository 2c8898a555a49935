package com.apptimize;

// ForegroundTracker's background timer: the app stayed without a started activity.
class ForegroundTask extends Callback3 {
    final ForegroundTracker tracker;

    ForegroundTask(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onEnterForeground();
    }
}
