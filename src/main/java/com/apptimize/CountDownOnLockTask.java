/*
 * Counts down a latch while holding the session lock, so the release is ordered with other code
 * synchronized on that lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class CountDownOnLockTask extends SdkTask {

    final SyncSession session;
    final CountDownLatch latch;

    CountDownOnLockTask(final SyncSession session, final CountDownLatch latch) {
        this.session = session;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (session.getLock()) {
            // Waiters return once the count reaches zero; further countDown calls do nothing.
            latch.countDown();
        }
    }
}
