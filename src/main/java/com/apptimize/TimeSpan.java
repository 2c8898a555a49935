/*
 * Mutable record of one timed interval tied to a SyncScheduler, with start, end and duration in
 * nanoseconds. The constructor takes the duration as given and does not derive it from start and
 * end, and all three fields can be changed later.
 */
package com.apptimize;

class TimeSpan {
    final SyncScheduler scheduler;
    public long startNanos;
    public long endNanos;
    public long durationNanos;

    TimeSpan(SyncScheduler scheduler, long startNanos, long endNanos, long durationNanos) {
        this.scheduler = scheduler;
        this.startNanos = startNanos;
        this.endNanos = endNanos;
        this.durationNanos = durationNanos;
    }
}
