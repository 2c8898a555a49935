/*
 * Calls onNotify on each results listener held by the sync manager reached through the host, in
 * iteration order, on the calling thread.
 */
package com.apptimize;

class NotifyListenersTask extends SdkTask {

    final ListenerNotifierHost host;

    NotifyListenersTask(final ListenerNotifierHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        for (ResultsListener listener : host.syncManager.listeners) {
            listener.onNotify();
        }
    }
}
