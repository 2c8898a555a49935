/*
 * Tests ForegroundTracker over an ActivityRegistry on the Robolectric application, with a Recorder
 * listener that logs launch, foreground and background callbacks in order. Activities are driven
 * through Robolectric controllers. The first start is reported as launch, and background is
 * reported only after the tracker's timer fires with no activity started. A listener added later
 * is told the current state at once.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    static class Recorder implements ActivityListener {
        /**
         * Synchronized, because the background callback arrives on the SDK worker thread while the
         * test thread reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onBackground() {
            events.add("background");
        }

        @Override
        public void onForeground(Activity activity) {
            events.add("foreground");
        }

        @Override
        public void onLaunch(Activity activity) {
            events.add("launch");
        }

        // Bounded wait for the tracker's 600 ms timer on the SDK worker thread.
        void awaitSize(int size) throws InterruptedException {
            // Gives up after 5 seconds even if events are missing, so the following assertEquals
            // reports what never arrived.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            while (events.size() < size && System.nanoTime() < end) {
                Thread.sleep(20);
            }
        }
    }

    private ForegroundTracker tracker;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        ActivityRegistry registry = new ActivityRegistry(RuntimeEnvironment.getApplication());
        tracker = new ForegroundTracker(registry, new AppContext(null), null);
        tracker.addListener(recorder);
    }

    @Test
    public void launchThenBackgroundPastTheTimerThenForeground() throws Exception {
        // setup() runs create, start and resume, and the tracker reports this only as a launch.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Arrays.asList("launch"), recorder.events);
        controller.pause().stop();
        // pause and stop start the timer, and background arrives asynchronously when it fires.
        recorder.awaitSize(2);
        assertEquals(Arrays.asList("launch", "background"), recorder.events);
        controller.start().resume();
        // Foreground is reported synchronously on start and resume, so no wait is needed.
        assertEquals(Arrays.asList("launch", "background", "foreground"), recorder.events);

        // A listener added later is told the current state at once.
        Recorder late = new Recorder();
        tracker.addListener(late);
        assertEquals(Arrays.asList("foreground"), late.events);
    }

    @Test
    public void returningBeforeTheTimerOrKeepingAnotherActivityStartedIsNoBackground() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Both activities stop, then second starts again before the 600 ms timer can fire.
        first.pause().stop();
        second.pause().stop();
        second.start().resume();
        // 800 ms outlasts the 600 ms timer, so a pending background would have been reported by
        // now.
        Thread.sleep(800);
        assertEquals(Arrays.asList("launch"), recorder.events);
        // Only the restarted second activity is still counted.
        assertEquals(1, tracker.activities.size());
    }
}
