/*
 * A daemon thread posts a no-op to the main looper and checks one period later whether it has run.
 * While the post stays pending, one thread dump per stall is recorded under MAIN_THREAD_BLOCKED
 * through the monitor context's event reporter. Once the post runs, the next pass posts a fresh
 * ping and reporting rearms. cancel ends the loop at its next check, and an interrupt ends it at
 * once.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

// Pings the main thread every period; a ping still unanswered a period later is reported with the threads' stacks.
class WatchdogThread extends Thread {
    final ThreadStackMonitor monitor;
    private final int periodMs;
    private volatile boolean cancelled;

    WatchdogThread(ThreadStackMonitor monitor, int periodMs, PlaceholderMarker tag) {
        this.monitor = monitor;
        this.periodMs = periodMs;
        setDaemon(true);
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        AtomicBoolean answered = new AtomicBoolean(true);
        boolean reported = false;
        try {
            while (!cancelled) {
                // A new ping is posted only after the last one ran, so a long stall keeps a single
                // post queued instead of piling them up.
                if (answered.get()) {
                    answered.set(false);
                    reported = false;
                    handler.post(() -> answered.set(true));
                }
                Thread.sleep(periodMs);
                // Example with a 1000 ms period: ping at 0, still pending at 1000, so report;
                // checks at 2000, 3000 and so on stay silent until the ping runs.
                if (!cancelled && !reported && !answered.get()) {
                    reported = true;
                    // The dump is asked for with the main looper thread's id, the thread whose
                    // stack shows the stall.
                    ThreadDump dump = ThreadStackMonitor.dumpThreads(Collections.singleton(mainLooper.getThread().getId()));
                    ThreadStackMonitor.context.getEventReporter().recordData(Keys.MAIN_THREAD_BLOCKED, dump);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
