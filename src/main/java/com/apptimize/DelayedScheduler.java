package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Thin wrapper around the ScheduledExecutorService that allows for a Runnable to be scheduled, and
 * then rescheduled if necessary.
 * <p>
 * scheduleAt() replaces a pending run only if the requested delay is sooner than the pending one;
 * rescheduleAt() replaces it only if the requested delay is later. If the {@code scheduled} flag
 * is set, both schedule a new run regardless of the delay.
 * <p>
 * trigger() schedules the Runnable with no delay. After cancel(), nothing is scheduled anymore.
 */
public class DelayedScheduler {

    final SdkTask callback;

    final Object lock = new Object();

    private final ScheduledExecutorService executor;
    /* non-final so we can null out the reference on cancel */
    private ScheduledFuture<?> future;
    boolean cancelled;
    boolean scheduled;

    @SuppressWarnings("WeakerAccess")
    DelayedScheduler(ScheduledExecutorService executor, SdkTask callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @SuppressWarnings("WeakerAccess")
    public void trigger(){
        scheduleAt(0);
    }

    @SuppressWarnings("WeakerAccess")
    public void scheduleAt(long timeMs) {
        synchronized (lock) {
            if (cancelled || (future != null &&
                    (future.getDelay(TimeUnit.MILLISECONDS) <= timeMs && !scheduled))) {
                return;
            }

            if (future != null && future.getDelay(TimeUnit.MILLISECONDS) > timeMs) {
                future.cancel(false);
            }

            schedule(timeMs);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void rescheduleAt(long timeMs) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }

            if (future != null) {
                if (future.getDelay(TimeUnit.MILLISECONDS) < timeMs) {
                    future.cancel(false);
                } else if (!scheduled) {
                    return;
                }
            }

            schedule(timeMs);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void schedule(long timeMs) {
        scheduled = false;
        future = executor.schedule(new DelayedRunnable(this), timeMs, TimeUnit.MILLISECONDS);
    }

}
