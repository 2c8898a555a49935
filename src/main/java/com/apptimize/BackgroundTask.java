/*
 * A scheduled task that, when it runs, tells its ForegroundTracker that the app has gone to the
 * background.
 */
package com.apptimize;

// ForegroundTracker's background timer: the app stayed without a started activity.
class BackgroundTask extends SdkTask {
    final ForegroundTracker tracker;

    BackgroundTask(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onEnterBackground();
    }
}
