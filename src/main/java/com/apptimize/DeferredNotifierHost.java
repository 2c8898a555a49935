/*
 * When run, hands a NotifyChangeListenersTask to Dispatcher, which runs it at once and logs any
 * failure under ExperimentManager's tag.
 */
package com.apptimize;

class DeferredNotifierHost extends SdkTask {
    final ExperimentManager manager;

    DeferredNotifierHost(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Dispatcher.post(ExperimentManager.TAG, new NotifyChangeListenersTask(this));
    }
}
