/*
 * Listens to the link monitor: a usable link moves a still-connecting client to
 * RECONNECT_SCHEDULED and fires its connect scheduler, while a lost link stops the client.
 */
package com.apptimize;

// Connects RealtimeClient when the worker's monitor says the link may run, and drops it when not.
class ConnectionLifecycle implements ConnectionListener {
    private final RealtimeClient client;

    ConnectionLifecycle(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void onConnected() {
        synchronized (client) {
            if (client.state == ConnectionState.CONNECTING) {
                client.state = ConnectionState.RECONNECT_SCHEDULED;
            }
            // Any other state, such as CONNECTED or STOPPING, means no connect is wanted now, so
            // the scheduler is left alone.
            if (client.state != ConnectionState.RECONNECT_SCHEDULED) {
                return;
            }
        }
        client.connectScheduler.trigger();
    }

    @Override
    public void onDisconnected() {
        client.stop();
    }
}
