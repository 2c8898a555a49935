/*
 * Relays three results-listener callbacks to the manager: a notice schedules a refresh, a process
 * switch passes both snapshots on, and changed results pass on as they are.
 */
package com.apptimize;

// Hands ConfigSyncManager's news to the ExperimentManager
class StateListener implements ResultsListener {
    final ExperimentManager manager;

    StateListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onNotify() {
        manager.scheduleRefresh();
    }

    @Override
    public void onProcessSwitch(EnrollmentSnapshot from, EnrollmentSnapshot to, ProcessCallback source) {
        // The source is not passed on.
        manager.notifyChanges(from, to);
    }

    @Override
    public void onResultsChanged(boolean localActive, TestResults results) {
        manager.handleExperimentsReady(localActive, results);
    }
}
