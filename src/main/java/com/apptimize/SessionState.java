/*
 * The id is captured once, when the object is made, so every call returns the same value.
 */
package com.apptimize;

// This run's session data; the id tells the runs apart (seconds since the epoch at start).
class SessionState {
    private final int sessionId = (int) (System.currentTimeMillis() / 1000L);

    int getSessionId() {
        return sessionId;
    }
}
