/*
 * Opens the sync session, then passes it the posted entries together with the connection that
 * carried them, for processPostResponse to act on.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class ProcessPostResponseTask extends SdkTask {

    final SyncSession session;
    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    ProcessPostResponseTask(final SyncSession session, final List postedEntries, final HttpURLConnection httpURLConnection) {
        this.session = session;
        this.postedEntries = postedEntries;
        this.httpURLConnection = httpURLConnection;
    }

    @Override
    public void run() {
        // ensureOpen runs first so processPostResponse works against an opened session.
        session.ensureOpen();
        session.processPostResponse(postedEntries, httpURLConnection);
    }
}
