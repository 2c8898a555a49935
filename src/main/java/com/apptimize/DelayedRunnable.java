/*
 * Fires a DelayedScheduler's callback unless it was cancelled: the check and the scheduled flag
 * are set under the scheduler's lock, and the callback runs after the lock is released.
 */
package com.apptimize;

class DelayedRunnable implements Runnable {
    private final DelayedScheduler scheduler;

    DelayedRunnable(DelayedScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        synchronized (scheduler.lock) {
            if (scheduler.cancelled) {
                return;
            }
            scheduler.scheduled = true;
        }
        scheduler.callback.run();
    }
}
