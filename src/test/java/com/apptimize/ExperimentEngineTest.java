/*
 * Builds an ExperimentManager directly, with in-memory stores and null optional collaborators,
 * feeds it experiment metadata made through constructors, and checks targeting, enrollment,
 * attribute storage and listener callbacks. Metadata goes in through runExperimentWithCallback,
 * and its effects are applied on the worker thread and then posted to the main thread. Every check
 * that follows a run or an attribute change therefore calls settle first. setUp builds a fresh
 * manager for each test, so enrollments and attributes never carry over between tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The experiment engine: ExperimentManager built as the start builds it, over ConfigSyncManager.
// The metadata is built through its own constructors: its JSON keys are hidden, so fromJson cannot read it.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExperimentEngineTest {
    private AppContext context;
    private ExperimentManager manager;
    /**
     * Listener output in the order it arrived; each test compares it as a whole list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        EventReporter reporter = new EventReporter();
        context = new AppContext(reporter);
        Context app = RuntimeEnvironment.getApplication();
        // Two environments over the same application, passed to the manager as env and local.
        SdkEnvironment env = new SdkEnvironment(app, "primary");
        SdkEnvironment local = new SdkEnvironment(app, "local");
        GroupListStore groups = new GroupListStore(env, context, new GroupListCallbacks() { }, new MainThread(),
                ThreadPools.taskPool);
        // Start attributes: the user attribute country=US and the property os=13, which the
        // attribute test reads back before changing anything.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("country", "US");
        Map<String, Object> properties = new HashMap<>();
        properties.put("os", "13");
        manager = new ExperimentManager(new ExperimentStore(env, context, false),
                new EventTracker(context, new EntryStore(app, "events"), null),
                Collections::emptyList, new MetricsStore(), new AttributeStore(), new FeatureFlagStore(), groups,
                new ExperimentTracker(env, context), null, null, null, null, HashMap::new, "app", "key", null,
                attributes, properties, env, local, new TaskDispatcherImpl(),
                new SyncScheduler(context, 60000L), app,
                context, new RemoteConfig(context, "key"), false, false);
        // Wired after construction because the manager is the listener and must exist first;
        // reports made through this reporter then reach the manager.
        reporter.setListener(manager);
    }

    /**
     * Calls a non-public constructor by reflection. The parameter types must match the declared
     * signature exactly (int.class is not Integer.class), otherwise getDeclaredConstructor throws
     * NoSuchMethodException, and an exception from the constructor comes back wrapped in
     * InvocationTargetException.
     */
    static <T> T make(Class<T> type, Class<?>[] types, Object... args) throws Exception {
        Constructor<T> c = type.getDeclaredConstructor(types);
        c.setAccessible(true);
        return c.newInstance(args);
    }

    // Metadata version `version` with, unless empty, test 7 that gives "greeting" to users whose country is NZ
    static ExperimentSpec spec(int version, boolean withTest) throws Exception {
        // A VALUE condition that compares the user's "country" attribute to "NZ" with EQUALS.
        TriggerCondition nz = make(TriggerCondition.class, new Class<?>[]{ConditionType.class, ValueSource.class,
                Operator.class, Object.class, AppContext.class}, ConditionType.VALUE,
                new StringValueSource("country"), Operator.EQUALS, "NZ", null);
        // Test id 7 is what getEnrolledTestIds reports; its single variant binds the string
        // variable "greeting" to "hi".
        TestDefinition test = new TestDefinition(AnyConditions.defaults, new AllConditions(Arrays.asList(nz)), 7L, 3L,
                "test", null, "variant", Arrays.<Variant>asList(new StringAttribute("greeting", "hi", false,
                AnyConditions.defaults, AllConditions.empty)), 70L, -1, -1);
        // Without the test the action list is empty, so a later version of the spec carries no
        // test and stops any enrollment in it.
        List<Action> actions = withTest ? Arrays.asList(new Action(Arrays.asList(test))) : new ArrayList<Action>();
        // No rules and default conditions: the rule set only wraps the actions.
        RuleSet ruleSet = make(RuleSet.class, new Class<?>[]{List.class, AnyConditions.class, AllConditions.class,
                List.class}, new ArrayList<Rule>(), AnyConditions.defaults, AllConditions.empty, actions);
        return make(ExperimentSpec.class, new Class<?>[]{int.class, String.class, int.class, List.class, List.class,
                AnyConditions.class, AllConditions.class, List.class, List.class, List.class, List.class}, 4, "spec",
                version, new ArrayList<String>(), Arrays.asList("id"), AnyConditions.defaults, AllConditions.empty,
                Arrays.asList(ruleSet), new ArrayList<TapEvent>(), new ArrayList<ViewOverride>(),
                new ArrayList<FeatureFlag>());
    }

    // Lets the worker thread and then the main thread run what was posted to them
    private void settle() throws Exception {
        // Two rounds because worker tasks can post to the main thread and main-thread callbacks
        // can post back to the worker. Each round waits up to 5 seconds for an empty task queued
        // behind earlier work (get throws TimeoutException past that), then idles the Robolectric
        // main looper.
        for (int i = 0; i < 2; i++) {
            context.getWorker().executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(ExperimentSpec spec) throws Exception {
        // No callback is passed; the test reads results from the manager after settle instead.
        manager.runExperimentWithCallback(spec, "url", "etag", null);
        settle();
    }

    @Test
    public void metadataEnrollsOnlyUsersPassingTargeting() throws Exception {
        // With country US the NZ condition fails, so the run enrolls nothing and "greeting" stays
        // unbound.
        manager.setAttribute(AttributeType.USER, "country", "US");
        run(spec(1, true));
        assertEquals(Collections.emptySet(), manager.getEnrolledTestIds());
        assertNull(manager.getVariable("greeting"));

        // Changing the attribute alone re-evaluates the targeting: after settle the user is in
        // test 7 without new metadata.
        manager.setAttribute(AttributeType.USER, "country", "NZ");
        settle();
        assertEquals(Collections.singleton(7L), manager.getEnrolledTestIds());
        assertEquals("hi", manager.getVariable("greeting").getValue());
        // A variable no variant binds stays null even while enrolled.
        assertNull(manager.getVariable("farewell"));
        assertEquals("test", manager.getTestInfos().get("test").getTestName());
    }

    @Test
    public void userAttributesAreSetReadAndClearedByType() {
        // the start's user attributes and properties are both stored
        assertEquals("US", manager.getAttribute(AttributeType.USER, "country"));
        assertEquals("13", manager.getUserProperties().get("os"));
        // setAttributes adds keys beside the existing ones: country stays NZ while age=30 is
        // added.
        manager.setAttribute(AttributeType.USER, "country", "NZ");
        Map<String, Object> more = new HashMap<>();
        more.put("age", 30);
        manager.setAttributes(AttributeType.USER, more);
        manager.setAttribute(AttributeType.PROPERTIES, "os", "14");
        assertEquals("NZ", manager.getAttribute(AttributeType.USER, "country"));
        assertEquals(30, manager.getUserAttributes().get("age"));
        // USER and PROPERTIES are separate maps, so a user attribute name is not found under
        // PROPERTIES.
        assertNull(manager.getAttribute(AttributeType.PROPERTIES, "country"));
        assertEquals("14", manager.getUserProperties().get("os"));

        // After syncAttribute(USER) the USER map reads back empty, while the PROPERTIES value is
        // untouched.
        manager.syncAttribute(AttributeType.USER);
        assertEquals(Collections.emptyMap(), manager.getAttributesFor(AttributeType.USER));
        assertEquals("14", manager.getAttribute(AttributeType.PROPERTIES, "os"));
    }

    @Test
    public void testRunListenerHearsFirstRunThenNot() throws Exception {
        manager.setTestRunListener((info, first) -> heard.add(info.getTestName() + " " + first));
        manager.setAttribute(AttributeType.USER, "country", "NZ");
        run(spec(1, true));
        // Three refreshes after the run give only two reports: the first report for the test says
        // YES, later ones NO, and "farewell", bound by no test, adds none.
        manager.refreshTest("greeting");
        manager.refreshTest("greeting");
        manager.refreshTest("farewell");
        settle();
        assertEquals(Arrays.asList("test YES", "test NO"), heard);
    }

    @Test
    public void enrollmentChangesReachTheListenerWithTheirReason() throws Exception {
        manager.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("in " + info.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("out " + info.getTestName() + " " + reason);
            }
        });
        manager.setAttribute(AttributeType.USER, "country", "NZ");
        run(spec(1, true));
        assertEquals(Arrays.asList("in test"), heard);

        // a new user id clears the user's attributes as well, so the test is left
        manager.setCustomerUserId("someone");
        settle();
        assertEquals("out test CUSTOMER_USER_ID_CHANGED", heard.get(1));

        heard.clear();
        // Setting NZ again re-enrolls, giving "in test"; version 2 of the spec has no test, so the
        // same run reports the unenrollment as EXPERIMENT_STOPPED.
        manager.setAttribute(AttributeType.USER, "country", "NZ");
        settle();
        run(spec(2, false));
        assertEquals(Arrays.asList("in test", "out test EXPERIMENT_STOPPED"), heard);
    }
}
