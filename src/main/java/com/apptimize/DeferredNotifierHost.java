package com.apptimize;

class DeferredNotifierHost extends Callback3 {
    final ExperimentManager manager;

    DeferredNotifierHost(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Dispatcher.post(ExperimentManager.TAG, new NotifyChangeListenersTask(this));
    }
}
