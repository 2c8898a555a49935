/*
 * Bundles the previous and next enrollment snapshots with a process callback, and when run posts a
 * NotifyProcessSwitchTask that hands all three to each results listener.
 */
package com.apptimize;

class NotifyOtherProcessTask extends SdkTask {

    final ConfigSyncManager syncManager;
    final EnrollmentSnapshot from;
    final EnrollmentSnapshot to;
    final ProcessCallback onOtherProcess;

    NotifyOtherProcessTask(final ConfigSyncManager syncManager,
                           final EnrollmentSnapshot from,
                           final EnrollmentSnapshot to,
                           final ProcessCallback callback) {
        this.syncManager = syncManager;
        this.from = from;
        this.to = to;
        onOtherProcess = callback;
    }

    @Override
    public void run() {
        // The posted task reads syncManager, from, to and onOtherProcess from this object, so they
        // are captured at construction and cannot change before delivery.
        Dispatcher.post(ConfigSyncManager.TAG, new NotifyProcessSwitchTask(this));
    }
}
