package com.apptimize;

import org.json.JSONObject;

// Hears RealtimeClient's link.
interface ConnectionHandler {
    // Connected.
    void a();

    // A message came in.
    void a(JSONObject message);

    // The link dropped; a reconnect may be scheduled.
    void b();
}
