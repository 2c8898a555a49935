package com.apptimize;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// This run's session data; the id tells the runs apart (seconds since the epoch at start).
class SessionState {
    private final int sessionId = (int) (System.currentTimeMillis() / 1000L);

    int getSessionId() {
        return sessionId;
    }

    // The tests used in this run
    private final Set<Long> testIds = ConcurrentHashMap.newKeySet();

    Set<Long> getTestIds() {
        return testIds;
    }
}
