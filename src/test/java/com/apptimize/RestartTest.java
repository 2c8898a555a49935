/*
 * Tests what the SDK keeps across a shutdown and a second setup on the same Application. It also
 * tests the device guard (ConfigCache) that switches the SDK off for listed device ids, a setup
 * made from an already started Activity, and a winner ending an enrollment. runMetadata builds an
 * ExperimentSpec through ExperimentEngineTest.make, feeds it straight into the ExperimentManager,
 * and settles. guardString and registered read private fields by reflection. tearDown stops the
 * SDK and clears both static listeners so that no test sees another's state.
 */
package com.apptimize;

import static com.apptimize.StartedSdk.context;
import static com.apptimize.StartedSdk.settle;
import static com.apptimize.StartedSdk.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// A restart (the started SDK shut down, then set up again on the same Application), the device guard, and a start
// from an Activity, over the SDK Apptimize.setup builds. The guard's stored lists and document are keyed by its
// hidden strings, read here as the class decoded them.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RestartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks are recorded here as strings, in the order they arrive.
     */
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        stop();
        Apptimize.setOnTestRunListener(null);
        Apptimize.setOnTestEnrollmentChangedListener(null);
    }

    // Metadata `version` for every user: test 7 "test" giving "greeting" -> "hi" in a RuleSet, or else, as the
    // winner of "test", test 8 giving the same
    private static void runMetadata(int version, boolean winner) throws Exception {
        // The same test definition serves both cases; only its id differs, 8 for the winner run
        // and 7 otherwise.
        Action tests = new Action(Arrays.asList(new TestDefinition(AnyConditions.defaults, AllConditions.empty,
                winner ? 8L : 7L, 3L, "test", null, "variant", Arrays.<Variant>asList(new StringAttribute("greeting",
                "hi", false, AnyConditions.defaults, AllConditions.empty)), 70L, -1, -1)));
        // For the winner run the rule set has no actions, so the test reaches users only through
        // the TapEvent built below.
        RuleSet ruleSet = ExperimentEngineTest.make(RuleSet.class, new Class<?>[]{List.class, AnyConditions.class,
                AllConditions.class, List.class}, new ArrayList<Rule>(), AnyConditions.defaults, AllConditions.empty,
                winner ? new ArrayList<Action>() : Arrays.asList(tests));
        ExperimentSpec spec = ExperimentEngineTest.make(ExperimentSpec.class, new Class<?>[]{int.class, String.class,
                int.class, List.class, List.class, AnyConditions.class, AllConditions.class, List.class, List.class,
                List.class, List.class}, 4, "spec", version, new ArrayList<String>(), Arrays.asList("id"),
                AnyConditions.defaults, AllConditions.empty, Arrays.asList(ruleSet),
                winner ? Arrays.asList(new TapEvent("test", tests)) : new ArrayList<TapEvent>(),
                new ArrayList<ViewOverride>(), new ArrayList<FeatureFlag>());
        // settle lets the worker, listener and main threads finish applying the spec before the
        // test reads variables.
        Apptimize.instance.getExperimentManager().runExperimentWithCallback(spec, "url", "etag", null);
        settle();
    }

    private static String guardString(int index) throws Exception {
        // STRINGS is a private static array, read by reflection and indexed directly.
        Field strings = ConfigCache.class.getDeclaredField("STRINGS");
        strings.setAccessible(true);
        return ((String[]) strings.get(null))[index];
    }

    // The lifecycle callbacks of that type which the start registered on the app
    private <T> T registered(Class<T> type) throws Exception {
        // mActivityLifecycleCallbacks is Application's private list; the first callback of the
        // type is returned, or null if there is none.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        for (Object callback : (List<?>) callbacks.get(app)) {
            if (type.isInstance(callback)) {
                return type.cast(callback);
            }
        }
        return null;
    }

    @Test
    public void testRunHeardAsFirstIsNotFirstAfterARestart() throws Exception {
        // Records the test name with its first-run flag; the test expects YES before the restart
        // and NO after.
        Apptimize.setOnTestRunListener((info, first) -> heard.add(info.getTestName() + " " + first));
        Apptimize.setup(app, "key-123456");
        runMetadata(1, false);
        assertEquals("hi", Apptimize.getStringVariable("greeting", "hello"));
        // in front, the app stores its active tests again (the stored state is not read back: its keys are hidden)
        ExperimentManager manager = Apptimize.instance.getExperimentManager();
        // Marks test 7 active, and a started Activity then brings the app to the front so the
        // store saves the active ids.
        manager.addActiveTest(7L);
        Robolectric.buildActivity(Activity.class).setup();
        Field store = ExperimentManager.class.getDeclaredField("store");
        store.setAccessible(true);
        // store is private, and load reads back exactly what it wrote.
        assertEquals(Collections.singleton(7L), ((ExperimentStore) store.get(manager)).load().getActiveTestIds());
        // the recorded participation is saved two seconds after the change
        context().getWorker().executor.schedule(() -> { }, 2100, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);

        // Stopping and setting up again on the same Application stands for a restart.
        stop();
        Apptimize.setup(app, "key-123456");
        runMetadata(1, false);
        assertEquals("hi", Apptimize.getStringVariable("greeting", "hello"));
        settle();
        // The run before the restart is heard as first and the run after it as not first, because
        // participation was saved in between.
        assertEquals(Arrays.asList("test YES", "test NO"), heard);
    }

    @Test
    public void deviceTheGuardListsStartsWithTheSdkOff() throws Exception {
        KeyValueStore.getInstance().init(app);
        // This device's id is listed under the guard's key before setup, so the guard is active
        // from the start.
        KeyValueStore.getInstance().putString(app, guardString(5), new JSONArray().put(CommonUtils.getId()).toString());
        Apptimize.setup(app, "key-123456");
        // With the guard active, setup leaves no instance, and the calls below must still return
        // defaults without throwing.
        assertNull(Apptimize.instance);
        assertNull(Apptimize.getAppKey());
        assertEquals("hello", Apptimize.getStringVariable("greeting", "hello"));
        assertNull(Apptimize.getTestInfo());
        Apptimize.track("purchase");
    }

    @Test
    public void guardSwitchedOnWhileRunningStopsTheSdk() throws Exception {
        Apptimize.setup(app, "key-123456");
        runMetadata(1, false);
        assertEquals("hi", Apptimize.getStringVariable("greeting", "hello"));
        // The queue size is taken before the switch-off, so the final assertion shows that track
        // queued nothing afterwards.
        int queued = Apptimize.instance.getExperimentManager().eventTracker.getPendingEvents().size();

        // The dispatcher that setup registered holds the registry. Its first listener is the
        // ActivityHooks whose tracker keeps the guard in its private dispatcher field.
        ActivityRegistry activities = registered(ActivityLifecycleDispatcher.class).registry;
        Field guard = ForegroundTracker.class.getDeclaredField("dispatcher");
        guard.setAccessible(true);
        ((ConfigCache) guard.get(((ActivityHooks) activities.listeners.get(0)).tracker)).applyConfig(
                new JSONObject().put(guardString(17), new JSONArray().put(CommonUtils.getId())));
        // After the switch-off the variable falls back to its default.
        assertEquals("hello", Apptimize.getStringVariable("greeting", "hello"));
        Apptimize.track("purchase");
        assertEquals(queued, Apptimize.instance.getExperimentManager().eventTracker.getPendingEvents().size());
    }

    @Test
    public void setupFromAStartedActivityKeepsTheAppInFrontWhenItStops() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Setup comes after this Activity has already started, yet the Activity must still be
        // counted as started.
        Apptimize.setup(first.get(), "key-123456");
        AppStateMonitor appState = registered(AppStateMonitor.class);
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // second started before first stops, so the app stays in front.
        first.stop();
        assertFalse(appState.isInBackground());
        second.pause().stop();
        // Once the last started activity stops, the monitor reports background.
        assertTrue(appState.isInBackground());
    }

    @Test
    public void winnerEndsTheEnrollmentWithItsReason() throws Exception {
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add(info.getTestName() + " " + reason);
            }
        });
        Apptimize.setup(app, "key-123456");
        // The first run enrolls the user in test 7.
        runMetadata(1, false);
        // The second run, at version 2, makes test 8 the winner; this ends enrollment in 7 with
        // EXPERIMENT_WINNER_SELECTED, the only unenrollment heard.
        runMetadata(2, true);
        assertEquals(Arrays.asList("test EXPERIMENT_WINNER_SELECTED"), heard);
    }
}
