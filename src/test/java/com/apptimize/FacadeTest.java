/*
 * Drives the static Apptimize API the way an app does. setup creates the one shared
 * ApptimizeInternal held in Apptimize.instance, and later static calls go through it. Tests that
 * need a running experiment feed metadata straight to that instance's ExperimentManager through
 * runMetadata, which then settles the threads. tearDown calls StartedSdk.stop and clears the
 * static run listener, so every test begins with no instance and no listener. The tests cover
 * setup and property checks, code blocks, dynamic variables, event queueing and upload, user
 * attributes, customer user id persistence and test-run listeners.
 */
package com.apptimize;

import static com.apptimize.StartedSdk.settle;
import static com.apptimize.StartedSdk.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.apptimize.stubs.ResultsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The public facade as an app calls it, over the SDK Apptimize.setup builds. The experiment metadata is run through
// the started ExperimentManager (its JSON keys are hidden, so it cannot come as JSON): test 7 gives every user the
// code block "checkout" -> variation1 and the variable "greeting" -> "hi".
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FacadeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Listener output in arrival order, compared as a whole list.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Records which branch ran. variation1 is the name the metadata binds the "checkout" block to,
     * and it throws the same boom instance every time, so the test can check by identity that the
     * exception reaches the caller unchanged.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();
        final RuntimeException boom = new IllegalStateException("variant failed");

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
            throw boom;
        }
    }

    @After
    public void tearDown() {
        // Both the SDK instance and the run listener are static, so without this they would leak
        // into the next test.
        stop();
        Apptimize.setOnTestRunListener(null);
    }

    private static void runMetadata(String... servers) throws Exception {
        // With empty conditions every user enrolls in test 7, which binds the "checkout" block to
        // variation1 and "greeting" to "hi".
        TestDefinition test = new TestDefinition(AnyConditions.defaults, AllConditions.empty, 7L, 3L, "test", null,
                "variant", Arrays.<Variant>asList(new CodeBlockBinding("checkout", "variation1", false,
                AnyConditions.defaults, AllConditions.empty), new StringAttribute("greeting", "hi", false, AnyConditions.defaults,
                AllConditions.empty)), 70L, -1, -1);
        RuleSet ruleSet = ExperimentEngineTest.make(RuleSet.class, new Class<?>[]{List.class, AnyConditions.class,
                AllConditions.class, List.class}, new ArrayList<Rule>(), AnyConditions.defaults, AllConditions.empty,
                Arrays.asList(new Action(Arrays.asList(test))));
        // The given strings fill the spec's server list: the upload test passes its local server's
        // URL, and the other tests pass "id".
        ExperimentSpec spec = ExperimentEngineTest.make(ExperimentSpec.class, new Class<?>[]{int.class, String.class,
                int.class, List.class, List.class, AnyConditions.class, AllConditions.class, List.class, List.class,
                List.class, List.class}, 4, "spec", 1, new ArrayList<String>(), Arrays.asList(servers),
                AnyConditions.defaults, AllConditions.empty, Arrays.asList(ruleSet), new ArrayList<TapEvent>(),
                new ArrayList<ViewOverride>(), new ArrayList<FeatureFlag>());
        // Goes straight to the started manager, so setup must have run first; Apptimize.instance
        // is null before it.
        Apptimize.instance.getExperimentManager().runExperimentWithCallback(spec, "url", "etag", null);
        settle();
    }

    /**
     * Names of the events waiting to upload, in queue order; every pending entry is taken to be a
     * RequestRecord, and optString gives "" for a record without a name.
     */
    private static List<String> queued() {
        List<String> names = new ArrayList<>();
        for (Object entry : Apptimize.instance.getExperimentManager().eventTracker.getPendingEvents()) {
            names.add(((RequestRecord) entry).json.optString("name"));
        }
        return names;
    }

    @Test
    public void setupFromAnActivityStartsTheSdk() {
        // Before any setup there is no app key.
        assertNull(Apptimize.getAppKey());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Apptimize.setup(activity, "key-123456");
        assertEquals("key-123456", Apptimize.getAppKey());
        // The app id is the application's package name, even though setup got an Activity.
        assertEquals(app.getPackageName(), Apptimize.getAppId());
        ApptimizeInternal first = Apptimize.instance;
        // A second setup keeps the first instance.
        Apptimize.setup(app, "other-key");
        assertSame(first, Apptimize.instance);
        assertNull(first.getCommandChannel()); // no editor link unless the properties ask for it

        // the app's next screen reaches the view tracking through the lifecycle the start registered
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<?> entries = Apptimize.instance.getExperimentManager().eventTracker.getPendingEvents();
        assertTrue(((RequestRecord) entries.get(0)).json.toString().contains(Activity.class.getName()));
    }

    @Test
    public void unknownPropertyKeyIsRefused() {
        // "colour" is not a known property key, so setup throws InvalidPropertyException and
        // leaves no instance behind.
        Properties properties = new Properties();
        properties.setProperty("colour", "red");
        try {
            Apptimize.setup(app, "key-123456", properties);
            fail();
        } catch (InvalidPropertyException expected) {
            assertNull(Apptimize.instance);
        }
    }

    @Test
    public void codeBlockRunsBaselineUnboundAndHandsOnTheVariantsException() throws Exception {
        Checkout checkout = new Checkout();
        // Before setup, and after setup but before metadata binds the block, runTest runs the
        // baseline, so the list holds two baselines.
        Apptimize.runTest("checkout", checkout); // not set up yet
        Apptimize.setup(app, "key-123456");
        Apptimize.runTest("checkout", checkout);
        assertEquals(Arrays.asList("baseline", "baseline"), checkout.ran);

        runMetadata("id");
        try {
            // Once bound, variation1 runs, and its exception propagates out of runTest as the same
            // object.
            Apptimize.runTest("checkout", checkout);
            fail();
        } catch (IllegalStateException thrown) {
            assertSame(checkout.boom, thrown);
        }
        assertEquals("variation1", checkout.ran.get(2));
    }

    @Test
    public void dynamicVariableGivesItsDefaultUnlessBound() throws Exception {
        // A second createString with the same name returns the first variable, and its default
        // "other" is ignored.
        ApptimizeVar<String> greeting = ApptimizeVar.createString("greeting", "hello");
        assertSame(greeting, ApptimizeVar.createString("greeting", "other"));
        assertEquals("hello", greeting.value());
        Apptimize.setup(app, "key-123456");
        // Before metadata binds it, the variable gives its default even with the SDK started;
        // unbound integer and double names give theirs too.
        assertEquals("hello", greeting.value());
        assertEquals(3, Apptimize.getIntegerVariable("count", 3));
        assertEquals(1.5, Apptimize.getDoubleVariable("ratio", 1.5), 0);

        runMetadata("id");
        assertEquals("hi", greeting.value());
        assertEquals("hi", Apptimize.getStringVariable("greeting", "hello"));
        // "greeting" is bound to a string, so an integer read of it falls back to the default 3.
        assertEquals(3, Apptimize.getIntegerVariable("greeting", 3)); // bound to another type
    }

    @Test
    public void trackedEventAndMetricReachTheUploadQueueAndThePost() throws Exception {
        Apptimize.setup(app, "key-123456");
        Apptimize.setUserAttribute("country", "NZ");
        Map<String, Object> properties = new HashMap<>();
        properties.put("color", "red");
        // A named event, one with a value, one with properties and a metric all join the upload
        // queue in call order.
        Apptimize.track("purchase");
        Apptimize.track("revenue", 2.5);
        Apptimize.track("viewed", properties);
        Apptimize.setMetricValue("score", 9);
        assertEquals(Arrays.asList("purchase", "revenue", "viewed", "score"), queued());

        // try-with-resources closes the local results server when the block ends.
        try (ResultsServer server = new ResultsServer()) {
            runMetadata(server.getUrl());
            // Uploads at once instead of waiting for the timer; the server's first received batch
            // is checked.
            Apptimize.instance.getExperimentManager().sendPendingEvents(); // as the flush timer does
            JSONObject batch = new JSONObject(server.batches.get(0));
            // The NZ set as a user attribute is sent under "attributes", and "properties" stays an
            // empty object.
            assertTrue(batch.getJSONObject("attributes").toString().contains("NZ"));
            assertEquals("{}", batch.getJSONObject("properties").toString()); // the user attributes are not properties
        }
    }

    @Test
    public void userAttributeIsReadBackAndCleared() {
        Apptimize.setup(app, "key-123456");
        Apptimize.setUserAttribute("country", "NZ");
        Map<String, Object> more = new HashMap<>();
        more.put("age", 30);
        Apptimize.setUserAttributes(more);
        assertEquals("NZ", Apptimize.getUserAttribute("country"));
        assertEquals(30, Apptimize.getUserAttribute("age"));

        // Clearing one attribute leaves the others; clearAllUserAttributes removes the rest.
        Apptimize.clearUserAttribute("country");
        assertNull(Apptimize.getUserAttribute("country"));
        assertEquals(30, Apptimize.getUserAttribute("age"));
        Apptimize.clearAllUserAttributes();
        assertNull(Apptimize.getUserAttribute("age"));
    }

    @Test
    public void customerUserIdIsKeptAcrossARestart() {
        Apptimize.setup(app, "key-123456");
        Apptimize.setCustomerUserId("alice");
        assertEquals("alice", Apptimize.getCustomerUserId());

        // While stopped there is no instance, so the id reads null; after the next setup "alice"
        // comes back.
        stop();
        assertNull(Apptimize.getCustomerUserId());
        Apptimize.setup(app, "key-123456");
        assertEquals("alice", Apptimize.getCustomerUserId());
    }

    @Test
    public void testInfosAndExperimentDataComeBack() throws Exception {
        // getTestInfo is null before setup and an empty map after it, until metadata runs.
        assertNull(Apptimize.getTestInfo());
        Apptimize.setup(app, "key-123456");
        assertEquals(Collections.emptyMap(), Apptimize.getTestInfo());

        runMetadata("id");
        ApptimizeTestInfo info = Apptimize.getTestInfo().get("test");
        assertEquals("test", info.getTestName());
        // Enrolled but not yet participating: nothing has read the variable or run the block.
        assertFalse(info.userHasParticipated());
        // Experiment data is keyed by test id, here 7.
        assertEquals(Collections.singleton(7L), Apptimize.getExperimentData().keySet());
    }

    @Test
    public void listenerAddedBeforeTheStartHearsATestRun() throws Exception {
        // The listener is set before setup and still hears the test run once the SDK starts.
        Apptimize.setOnTestRunListener((info, first) -> heard.add(info.getTestName() + " " + first));
        Apptimize.setup(app, "key-123456");
        runMetadata("id");
        // A variable no test binds gives its default and adds no report.
        assertEquals("hello", ApptimizeVar.createString("absent", "hello").value());
        assertEquals("hi", Apptimize.getStringVariable("greeting", "hello"));
        // Two reads of the bound variable give two reports after settle: YES for the first, NO for
        // the second, and the user now counts as participating.
        assertEquals("hi", Apptimize.getStringVariable("greeting", "hello"));
        settle();
        assertEquals(Arrays.asList("test YES", "test NO"), heard);
        assertTrue(Apptimize.getTestInfo().get("test").userHasParticipated());
    }
}
