/*
 * Calls the manager's applyUserState on launch and on every return to the foreground, and does
 * nothing on background.
 */
package com.apptimize;

import android.app.Activity;

// Stores the active tests into the experiment state when the app comes to the front
class ForegroundListener implements ActivityListener {
    final ExperimentManager manager;

    ForegroundListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void onForeground(Activity activity) {
        manager.applyUserState();
    }

    @Override
    public void onLaunch(Activity activity) {
        manager.applyUserState();
    }
}
