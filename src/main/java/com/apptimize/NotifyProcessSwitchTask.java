/*
 * Second half of NotifyOtherProcessTask: reports the switch between the two snapshots, along with
 * the callback, to every results listener of the sync manager.
 */
package com.apptimize;

class NotifyProcessSwitchTask extends SdkTask {

    final NotifyOtherProcessTask task;

    NotifyProcessSwitchTask(final NotifyOtherProcessTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (ResultsListener listener : task.syncManager.listeners) {
            listener.onProcessSwitch(task.from, task.to, task.onOtherProcess);
        }
    }
}
