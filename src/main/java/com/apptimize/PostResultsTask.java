/*
 * Posts a NotifyResultsChangedTask to the dispatcher, which later passes the new results and the
 * local-active state to each results listener.
 */
package com.apptimize;

class PostResultsTask extends SdkTask {

    final ConfigSyncManager syncManager;
    final TestResults newResultsV3;

    PostResultsTask(final ConfigSyncManager syncManager, final TestResults newResultsV3) {
        this.syncManager = syncManager;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        Dispatcher.post(ConfigSyncManager.TAG, new NotifyResultsChangedTask(this));
    }
}
