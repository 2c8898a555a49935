/*
 * The states ConnectionLifecycle reads and changes while holding the client's lock.
 */
package com.apptimize;

// States of RealtimeClient's link; RECONNECT_PENDING = a socket connect is in flight.
enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    RECONNECT_SCHEDULED,
    RECONNECT_PENDING,
    CONNECTED,
    STOPPING
}
