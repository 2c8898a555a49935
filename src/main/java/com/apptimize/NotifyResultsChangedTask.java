/*
 * Second half of PostResultsTask: passes the new results to each results listener of the sync
 * manager.
 */
package com.apptimize;

class NotifyResultsChangedTask extends SdkTask {

    final PostResultsTask task;

    NotifyResultsChangedTask(final PostResultsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (ResultsListener listener : task.syncManager.listeners) {
            // isLocalActive is queried again for each listener, so listeners may see different
            // values if it changes during the loop.
            listener.onResultsChanged(task.syncManager.isLocalActive(), task.newResultsV3);
        }
    }
}
