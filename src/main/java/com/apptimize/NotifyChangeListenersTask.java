/*
 * Executes each experiment listener held by the manager reached through the host, in iteration
 * order, on the calling thread.
 */
package com.apptimize;

class NotifyChangeListenersTask extends SdkTask {

    final DeferredNotifierHost host;

    NotifyChangeListenersTask(DeferredNotifierHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        for (Task listener : host.manager.experimentListeners) {
            // An exception from one listener ends the loop before the remaining listeners execute.
            listener.execute();
        }
    }
}
