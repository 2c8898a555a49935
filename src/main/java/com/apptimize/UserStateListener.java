/*
 * Each execute posts a view refresh to the ViewTracker, passing false.
 */
package com.apptimize;

// Refreshes the views when the experiments change.
class UserStateListener implements Task {
    final ViewTracker tracker;

    UserStateListener(ViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void execute() {
        ViewTracker.postRefresh(tracker, false);
    }
}
