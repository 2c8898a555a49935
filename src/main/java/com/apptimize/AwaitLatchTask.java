/*
 * Opens a sync session, waits a bounded time on a countdown latch, then detaches that latch from
 * the session.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class AwaitLatchTask extends SdkTask {
    final SyncSession session;
    final CountDownLatch latch;

    AwaitLatchTask(final SyncSession session, final CountDownLatch latch) {
        this.session = session;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            session.ensureOpen();
            // wait up to one second for the latch before clearing it
            latch.await(1, TimeUnit.SECONDS);
            // compareAndSet clears the session's current latch only if it is still this one, so a
            // newer latch set meanwhile stays; this runs whether the wait finished or timed out.
            session.getCurrentLatch().compareAndSet(latch, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; on interruption the latch is left attached to the
            // session.
            Thread.currentThread().interrupt();
        }
    }
}
