/*
 * A serializable value holding the session id of the SDK run in which an entry was made.
 */
package com.apptimize;

import java.io.Serializable;

// What every upload-log entry carries about where it was made: the run (session) of the SDK
public class SdkContext implements Serializable {
    /**
     * A fixed serial version, so stored entries read back under the same class.
     */
    private static final long serialVersionUID = 0L;
    private final int sessionId;

    SdkContext(int sessionId) {
        this.sessionId = sessionId;
    }

    int getSessionId() {
        return sessionId;
    }
}
