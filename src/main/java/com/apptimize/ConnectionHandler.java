package com.apptimize;

import org.json.JSONObject;

// Hears RealtimeClient's link.
interface ConnectionHandler {
    // Connected.
    void onConnected();

    // A message came in.
    void onMessage(JSONObject message);

    // The link dropped; a reconnect may be scheduled.
    void onDisconnected();
}
