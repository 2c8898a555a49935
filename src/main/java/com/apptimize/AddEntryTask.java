/*
 * Adds an entry to a sync session once the app context is ready; until then it records the call
 * and its arguments through the tracker's event recorder instead of touching the session.
 */
package com.apptimize;

class AddEntryTask extends SdkTask {
    final SyncSession session;
    final AbstractBuilder entryToAddBuilder;
    final EntryStore entryStoreFlushing;

    AddEntryTask(final SyncSession session, final AbstractBuilder entryToAddBuilder, final EntryStore entryStoreFlushing) {
        this.session = session;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // The ready check picks the path: when ready, the session is opened and the entry added at
        // once; when not ready, the session is neither opened nor changed.
        if (session.tracker.appContext.isReady()) {
            session.ensureOpen();
            session.addEntry(entryToAddBuilder, entryStoreFlushing);
            return;
        }

        session.tracker.eventRecorder.record(CALL_NAME, entryToAddBuilder, entryStoreFlushing);
    }

    /**
     * Label passed to the recorder along with the builder and store when the call is deferred.
     */
    private static final String CALL_NAME = "".intern();
}
