package com.apptimize;

class NotifyChangeListenersTask extends SdkTask {

    final DeferredNotifierHost host;

    NotifyChangeListenersTask(DeferredNotifierHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        for (Task l : host.manager.experimentListeners) {
            l.execute();
        }
    }
}
