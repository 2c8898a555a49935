/*
 * Reads the client's state under the client's lock and triggers the connect scheduler only while a
 * reconnect is still scheduled; the trigger runs after the lock is released.
 */
package com.apptimize;

import java.util.TimerTask;

// Runs the reconnect RealtimeClient scheduled, unless the link was stopped or came back meanwhile.
class ReconnectTask extends TimerTask {
    private final RealtimeClient client;

    ReconnectTask(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        synchronized (client) {
            if (client.state != ConnectionState.RECONNECT_SCHEDULED) {
                return;
            }
        }
        client.connectScheduler.trigger();
    }
}
