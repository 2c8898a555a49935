/*
 * Robolectric tests for diagnostics. With an activity started, the watchdog reports a stalled main
 * thread. The event reporter replays what it recorded to a listener set later, dropping repeats of
 * a key. The context's delayed scheduler runs its task once, on the worker thread, and not after
 * cancel.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void watchdogReportsABlockedMainThread() throws Exception {
        EventReporter reporter = new EventReporter();
        CountDownLatch reported = new CountDownLatch(1);
        Map<String, Map<String, Object>> events = new ConcurrentHashMap<>();
        // The first event counts the latch down and releases the wait below.
        reporter.setListener((name, properties) -> {
            events.put(name, properties);
            reported.countDown();
        });
        AppStateMonitor appState = new AppStateMonitor();
        new ThreadStackMonitor(new AppContext(reporter), appState);
        // The monitor reports only after this start; the activity is stopped again in the finally
        // below.
        appState.onActivityStarted(null);
        try {
            // this test runs on the main looper thread and never lets it run the watchdog's ping
            assertTrue(reported.await(15, TimeUnit.SECONDS));
        } finally {
            // In finally, so the activity is stopped even when the wait fails.
            appState.onActivityStopped(null);
        }
        Map<String, Object> dump = events.get(Keys.MAIN_THREAD_BLOCKED.getName());
        // The dump's watchedThreads text includes the main thread's stack, which here contains
        // this test method's name.
        assertTrue(((String) dump.get("watchedThreads")).contains("watchdogReportsABlockedMainThread"));
    }

    @Test
    public void eventReporterHandsRecordedKeysToAListenerSetLater() {
        EventReporter reporter = new EventReporter();
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("n", 1);
        reporter.recordData(Keys.CACHE_STATE, first);
        // A second record under the same key; the listener below sees only the first, so this one
        // is dropped.
        reporter.recordData(Keys.CACHE_STATE, new LinkedHashMap<>());
        reporter.recordException(Keys.ERROR, new IllegalStateException());
        Map<String, Map<String, Object>> seen = new LinkedHashMap<>();
        AtomicInteger calls = new AtomicInteger();
        reporter.setListener((name, properties) -> {
            calls.incrementAndGet();
            seen.put(name, properties);
        });
        // Setting the listener replays one CACHE_STATE and one ERROR: 2 calls.
        assertEquals(2, calls.get());
        assertEquals(first, seen.get(Keys.CACHE_STATE.getName()));
        assertTrue(seen.containsKey(Keys.ERROR.getName()));

        reporter.recordKey(Keys.OPTIONAL_FEATURE);
        reporter.recordKey(Keys.OPTIONAL_FEATURE);
        reporter.recordKey(Keys.CACHE_STATE);
        // Of the three calls only the first OPTIONAL_FEATURE is new; the repeat and the already
        // held CACHE_STATE add nothing, so 2 + 1 = 3.
        assertEquals(3, calls.get());
        assertTrue(seen.containsKey(Keys.OPTIONAL_FEATURE.getName()));
    }

    @Test
    public void contextSchedulerRunsTheSoonerRequestAndNothingAfterCancel() throws Exception {
        AppContext context = new AppContext(new EventReporter());
        CountDownLatch ran = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        boolean[] onWorker = new boolean[1];
        DelayedScheduler scheduler = context.getTaskFactory().create(new SdkTask() {
            @Override
            public void run() {
                onWorker[0] = context.getWorker().isCurrentThread();
                runs.incrementAndGet();
                ran.countDown();
            }
        });
        scheduler.scheduleAt(60_000);
        // The 10 ms request replaces the 60 s one, so the task runs well within the 5 s wait.
        scheduler.scheduleAt(10);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(onWorker[0]);

        scheduler.rescheduleAt(60_000);
        // After cancel, neither the rescheduled 60 s run nor the trigger below runs the task.
        scheduler.cancel();
        scheduler.trigger();
        // An empty task queued behind anything trigger put on the worker; once it finishes, that
        // work has had its turn, so a count still at 1 shows nothing ran.
        context.getWorker().executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals(1, runs.get());
    }
}
