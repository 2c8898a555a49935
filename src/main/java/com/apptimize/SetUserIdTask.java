/*
 * Sets the user ID on the sync session when the app context is ready; otherwise it records the
 * call and the ID through the tracker's event recorder.
 */
package com.apptimize;

class SetUserIdTask extends SdkTask {

    final SyncSession session;
    final String userId;

    SetUserIdTask(final SyncSession session, final String userId) {
        this.session = session;
        this.userId = userId;
    }

    @Override
    public void run() {
        // When not ready, the session is neither opened nor changed.
        if (session.tracker.appContext.isReady()) {
            session.ensureOpen();
            session.setUserId(userId);
            return;
        }

        session.tracker.eventRecorder.record(CALL_NAME, userId);
    }

    private static final String CALL_NAME = "".intern();
}
