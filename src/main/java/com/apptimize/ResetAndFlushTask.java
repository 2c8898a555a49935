/*
 * Opens the sync session, then flushes it.
 */
package com.apptimize;

class ResetAndFlushTask extends SdkTask {
    final SyncSession session;

    ResetAndFlushTask(final SyncSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.ensureOpen();
        session.flush();
    }
}
