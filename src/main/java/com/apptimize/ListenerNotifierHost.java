/*
 * Runs as an SdkTask that posts a NotifyListenersTask for the sync manager to the Dispatcher,
 * under the sync manager's tag.
 */
package com.apptimize;

class ListenerNotifierHost extends SdkTask {
    final ConfigSyncManager syncManager;

    ListenerNotifierHost(ConfigSyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public void run() {
        Dispatcher.post(ConfigSyncManager.TAG, new NotifyListenersTask(this));
    }
}
