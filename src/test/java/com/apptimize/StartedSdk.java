/*
 * Holds test helpers for the SDK that setup started. context reads the instance's private
 * AppContext. settle waits until work posted to the SDK's threads has run. stop shuts down the
 * experiment manager and clears the static instance, so the next setup starts fresh.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The SDK that Apptimize.setup started in a test: its context, a wait for what it posted, and its shutdown
final class StartedSdk {
    static AppContext context() throws Exception {
        Field engine = ApptimizeInternal.class.getDeclaredField("engine");
        engine.setAccessible(true);
        // engine is a private field, read from the static instance, so an SDK must have been
        // started.
        return (AppContext) engine.get(Apptimize.instance);
    }

    // Lets the SDK's worker thread, the experiment listeners' thread, the main thread and then the event queue's
    // thread run what was posted
    static void settle() throws Exception {
        // Two passes, because work run on one thread can post more work to a thread already passed
        // in the first round.
        for (int i = 0; i < 2; i++) {
            context().getWorker().executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            ThreadPools.refreshPool.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Field session = EventTracker.class.getDeclaredField("session");
        session.setAccessible(true);
        CountDownLatch queued = new CountDownLatch(1);
        ((SyncSession) session.get(Apptimize.instance.getExperimentManager().eventTracker)).handler.post(queued::countDown);
        queued.await(20, TimeUnit.SECONDS);
    }

    static void stop() {
        // Does nothing when no SDK was started, so every tearDown can call it.
        if (Apptimize.instance != null) {
            Apptimize.instance.getExperimentManager().shutdown();
            Apptimize.instance = null;
        }
    }
}
