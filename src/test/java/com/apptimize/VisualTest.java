/*
 * Runs the SDK end to end on a Robolectric Activity with four child views. Each test calls
 * start(), builds TestDefinitions whose variants are PayloadBundles addressed by a path from
 * pathOf, and feeds them to runMetadata, which waits with settle before the views are checked.
 * Several tests write static tables (interceptor names, runtime hooks, a registry key, the
 * test-run listener). tearDown stops the SDK and resets each of these so that no test affects the
 * next.
 */
package com.apptimize;

import static com.apptimize.StartedSdk.settle;
import static com.apptimize.StartedSdk.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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

// Visual variants through the SDK Apptimize.setup starts, on an Activity Robolectric starts. The metadata is run through
// the started ExperimentManager (its JSON keys are hidden), each visual variant a payload of a test. The scope keys are
// hidden (empty) strings too, so a view's scope is {"": its index in its parent}, a root's {"": its class}.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VisualTest {
    /**
     * The LinearLayout holds button, text, other and image in that order, so their indexes in the
     * parent are 0, 1, 2 and 3, the numbers pathOf records.
     */
    public static class VisualActivity extends Activity {
        TextView text;
        TextView other;
        ImageView image;
        Button button;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("Hello");
            other = new TextView(this);
            other.setText("Second");
            image = new ImageView(this);
            button = new Button(this);
            layout.addView(button);
            layout.addView(text);
            layout.addView(other);
            layout.addView(image);
            setContentView(layout);
        }
    }

    // stands for a screen object hosted in an Activity (its hooked methods' names are hidden: the test names them)
    public static class Screen {
        public void attach(Activity activity) { }
        public void shown() { }
        public void hidden() { }
        public void viewCreated(View view) { }
        public void destroy() { }
    }

    /**
     * Test names reported by the run listener, in the order they arrive.
     */
    private final List<String> ran = new ArrayList<>();
    private ActivityController<VisualActivity> controller;
    private VisualActivity activity;

    @After
    public void tearDown() {
        stop();
        // Resets the interceptor table that the screens test overwrote, so later starts do not
        // hook Screen.
        Arrays.fill(ActivityInterceptor.names, "");
        RuntimeHookManager.hooks.clear();
        // Resets the registry slot that the image test set.
        PayloadRegistry.keys[2] = "";
        Apptimize.setOnTestRunListener(null);
    }

    private void start() {
        // The SDK is set up before the Activity is built, so it is already running when the
        // Activity is created.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key-123456");
        controller = Robolectric.buildActivity(VisualActivity.class).setup();
        activity = controller.get();
        // Runs everything queued on the main looper during start and launch before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The rule path of a view: the Activity's scope, the root's, then each view's index in its parent.
    private List<JsonValueMap> pathOf(View view) {
        List<JsonValueMap> path = new ArrayList<>();
        // Walks up while the parent is a ViewGroup, inserting at the front so the path reads from
        // the root down; for activity.text this entry holds index 1.
        for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            path.add(0, ScopeCache.of("", v.getClass(), null, ((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        // Both scopes are inserted at index 0, so the Activity's ends up first and the decor
        // view's second.
        path.add(0, ScopeCache.of("", activity.getWindow().getDecorView().getClass(), null, null));
        path.add(0, ScopeCache.of("", activity.getClass(), null));
        return path;
    }

    private static PayloadBundle payload(List<JsonValueMap> path, JsonItem... items) {
        return new PayloadBundle(Arrays.asList(items), path);
    }

    // Test `id`, for the users its audience takes, with the payloads as its variant's changes
    private static TestDefinition test(long id, AllConditions audience, PayloadBundle... payloads) {
        // Each payload becomes its own variant binding with default any conditions and an empty
        // all list.
        List<Variant> variants = new ArrayList<>();
        for (PayloadBundle payload : payloads) {
            variants.add(new ContainerBinding(payload, AnyConditions.defaults, AllConditions.empty));
        }
        // The variant id is 70 + id, so test 7 gets 77; the other numbers are passed as they
        // stand.
        return new TestDefinition(AnyConditions.defaults, audience, id, 3L, "test" + id, null, "variant", variants,
                70L + id, -1, -1);
    }

    /**
     * An audience of one condition, the user attribute country equal to the given code, built from
     * the parameter types and arguments passed to ExperimentEngineTest.make.
     */
    private static AllConditions usersIn(String country) throws Exception {
        return new AllConditions(Arrays.asList(ExperimentEngineTest.make(TriggerCondition.class, new Class<?>[]{
                ConditionType.class, ValueSource.class, Operator.class, Object.class, AppContext.class},
                ConditionType.VALUE, new StringValueSource("country"), Operator.EQUALS, country, null)));
    }

    /**
     * Wraps the tests in one Action inside a RuleSet with no rules, puts that in an ExperimentSpec
     * carrying the given version, and runs it through the started manager. settle then lets the
     * variants apply before the method returns.
     */
    private static void runMetadata(int version, TestDefinition... tests) throws Exception {
        RuleSet ruleSet = ExperimentEngineTest.make(RuleSet.class, new Class<?>[]{List.class, AnyConditions.class,
                AllConditions.class, List.class}, new ArrayList<Rule>(), AnyConditions.defaults, AllConditions.empty,
                Arrays.asList(new Action(Arrays.asList(tests))));
        ExperimentSpec spec = ExperimentEngineTest.make(ExperimentSpec.class, new Class<?>[]{int.class, String.class,
                int.class, List.class, List.class, AnyConditions.class, AllConditions.class, List.class, List.class,
                List.class, List.class}, 4, "spec", version, new ArrayList<String>(), Arrays.asList("id"),
                AnyConditions.defaults, AllConditions.empty, Arrays.asList(ruleSet), new ArrayList<TapEvent>(),
                new ArrayList<ViewOverride>(), new ArrayList<FeatureFlag>());
        Apptimize.instance.getExperimentManager().runExperimentWithCallback(spec, "url", "etag", null);
        settle();
    }

    /**
     * Sets the text as app code would, asks for layout, and lets the main looper run for a second
     * so the layout pass takes place.
     */
    private void layoutAfterAppSets(TextView view, String text) {
        view.setText(text);
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void onlyTheVariantsOfTheUsersOwnTestsAreAppliedAndKept() throws Exception {
        start();
        // country is NZ before the metadata arrives, so test 7's audience matches and test 8's
        // does not.
        Apptimize.setUserAttribute("country", "NZ");
        runMetadata(1, test(7, usersIn("NZ"), payload(pathOf(activity.text), new JsonEntry("text", "Kia ora"),
                new JsonEntry("textColor", Color.RED))),
                test(8, usersIn("US"), payload(pathOf(activity.other), new JsonEntry("text", "Howdy"))));
        // Only test 7's payload took effect: text changed and other still shows Second.
        assertEquals("Kia ora", activity.text.getText().toString());
        assertEquals(Color.RED, activity.text.getCurrentTextColor());
        assertEquals("Second", activity.other.getText().toString());
        // app code writes over the value: the next layout pass writes the variant again
        layoutAfterAppSets(activity.text, "App");
        assertEquals("Kia ora", activity.text.getText().toString());

        // the user leaves test 7 for test 8: its variant is no longer forced, test 8's is applied
        Apptimize.setUserAttribute("country", "US");
        settle();
        layoutAfterAppSets(activity.text, "App");
        assertEquals("App", activity.text.getText().toString());
        assertEquals("Howdy", activity.other.getText().toString());
    }

    @Test
    public void variantReadBackFromJsonMatchesItsView() throws Exception {
        start();
        PayloadBundle written = payload(pathOf(activity.other), new JsonEntry("text", "From JSON"),
                new JsonEntry("textColor", Color.BLUE));
        // The payload goes through toJson and fromJson before use, so the path and both property
        // values must survive the round trip to reach other and leave text alone.
        runMetadata(1, test(7, AllConditions.empty, PayloadBundle.fromJson(written.toJson())));
        assertEquals("From JSON", activity.other.getText().toString());
        assertEquals(Color.BLUE, activity.other.getCurrentTextColor());
        assertEquals("Hello", activity.text.getText().toString());
    }

    @Test
    public void imageVariantFromALocalServerReachesAnImageView() throws Exception {
        // the drawable kinds' type keys are hidden and collapse into one: the test names the image kind
        PayloadRegistry.keys[2] = "image";
        // A 4 by 4 PNG is the whole response body; the width checked at the end shows these bytes
        // were the ones decoded.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts requests so the test can check that the image was fetched exactly once.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            start();
            // an image the editor hosts, with no editor link: there is nobody to ask
            tracker().screenReporter.requestImage(new URI("editor:1"));
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            JSONObject image = new JSONObject().put("image", new JSONObject().put("uri", uri));
            // The entry value is a JSON object keyed image whose uri points at the local server.
            runMetadata(1, test(7, AllConditions.empty, payload(pathOf(activity.image),
                    new JsonEntry("imageDrawable", image))));
        } finally {
            // The server stops before the assertions, so the fetch and the applying of the
            // drawable must already have happened inside runMetadata's settle.
            server.stop(0);
        }
        assertEquals(1, hits.get());
        BitmapDrawable drawable = (BitmapDrawable) activity.image.getDrawable();
        assertEquals(4, drawable.getBitmap().getWidth());
    }

    @Test
    public void screensSendTheirShownEventsAndHostedObjectsGetTheirView() throws Exception {
        // the start hooks the hosted class it is given the names of
        String[] names = {Screen.class.getName(), "attach", "shown", "hidden", "viewCreated", "destroy"};
        // Copies the class name and then the five method names into the interceptor table; this
        // must happen before start().
        System.arraycopy(names, 0, ActivityInterceptor.names, 0, names.length);
        // Records each reported test name; the second argument is ignored.
        Apptimize.setOnTestRunListener((info, first) -> ran.add(info.getTestName()));
        start();
        TextView screenView = new TextView(activity);
        // This path puts a TextView under a Screen scope rather than the Activity, so test 7 only
        // reaches a view that a Screen hands over.
        List<JsonValueMap> screenPath = Arrays.asList(ScopeCache.of("", Screen.class, null, null),
                ScopeCache.of("", TextView.class, null, null));
        runMetadata(1, test(7, AllConditions.empty, payload(screenPath, new JsonEntry("text", "On screen"),
                new ViewEvent("", 7L))), test(8, AllConditions.empty, payload(pathOf(activity.text),
                new ViewEvent("", 8L))));
        // Loading the metadata reports nothing on its own.
        assertEquals(new ArrayList<String>(), ran);
        // a view inside the layout: the pause sends its hidden event, the resume its shown one, once each (their
        // hidden types are alike)
        controller.pause().resume();
        settle();
        assertEquals(Arrays.asList("test8", "test8"), ran);

        Screen screen = new Screen();
        // Drives the hooks in the order a host would: attach, viewCreated with the view, then
        // shown. The variant is applied and test 7 is reported.
        call(screen, "attach", activity);
        call(screen, "viewCreated", screenView);
        call(screen, "shown");
        settle();
        assertEquals("On screen", screenView.getText().toString());
        assertEquals(Arrays.asList("test8", "test8", "test7"), ran);
        // hidden followed by shown reports test 7 twice more, once for each call.
        call(screen, "hidden");
        call(screen, "shown");
        settle();
        assertEquals(Arrays.asList("test8", "test8", "test7", "test7", "test7"), ran);

        // once destroyed, the object's view is no longer tracked
        call(screen, "destroy");
        runMetadata(2, test(7, AllConditions.empty, payload(screenPath, new JsonEntry("text", "Changed"))));
        assertEquals("On screen", screenView.getText().toString());
    }

    @Test
    public void aBackgroundTheButtonCannotTakeLeavesItAndTheOtherVariantsAreStillApplied() throws Exception {
        start();
        Drawable before = activity.button.getBackground();
        // the drawable kind with a list of states (its type key and its list's key are hidden)
        JSONObject background = new JSONObject().put("", new JSONObject().put("", new JSONArray()));
        runMetadata(1, test(7, AllConditions.empty, payload(pathOf(activity.button), new JsonEntry("background",
                background), new JsonEntry("text", "Buy")), payload(pathOf(activity.other),
                new JsonEntry("text", "Changed"))));
        // The background is left as the very same object, while the text entry in the same payload
        // and the second payload are still applied.
        assertSame(before, activity.button.getBackground());
        assertEquals("Buy", activity.button.getText().toString());
        assertEquals("Changed", activity.other.getText().toString());
    }

    @Test
    public void popupShownIsListedInTheScreenJsonUntilDismissed() throws Exception {
        start();
        settle(); // the screen's own event is queued before the count below
        ViewTracker tracker = tracker();
        // hub is private to ViewTracker and is read through reflection so the test can announce a
        // popup directly.
        Field hubField = ViewTracker.class.getDeclaredField("hub");
        hubField.setAccessible(true);
        ViewEventHub hub = (ViewEventHub) hubField.get(tracker);
        List<?> events = Apptimize.instance.getExperimentManager().eventTracker.getPendingEvents();
        TextView popupText = new TextView(activity);
        popupText.setText("In popup");
        Object popup = new Object();
        // Any object can stand as the popup; the looper is idled so the tracker handles the call
        // before the screen JSON is built.
        hub.popupShown(popup, popupText);
        shadowOf(Looper.getMainLooper()).idle();
        // each node's JSON collapses to {"": its properties}, each property to {"": value}
        JSONArray screen = tracker.buildActivityJson(activity);
        // The screen now has two nodes, the popup's second, with its text and its text color as
        // its two properties.
        assertEquals(2, screen.length());
        JSONArray properties = screen.getJSONObject(1).getJSONArray("");
        assertEquals(2, properties.length());
        assertEquals("In popup", properties.getJSONObject(0).get(""));
        assertEquals(popupText.getCurrentTextColor(), properties.getJSONObject(1).get(""));
        assertEquals(Collections.singletonList(popup), tracker.getPopupObjects());
        // its rules leave the session then come back (one event each)
        assertEquals(events.size() + 1, Apptimize.instance.getExperimentManager().eventTracker.getPendingEvents().size());

        // Dismissing removes the popup from the list and from the screen JSON, and queues one more
        // event.
        hub.popupDismissed(popup);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.getPopupObjects().isEmpty());
        assertEquals(1, tracker.buildActivityJson(activity).length());
        assertEquals(events.size() + 2, Apptimize.instance.getExperimentManager().eventTracker.getPendingEvents().size());
    }

    // The view tracking the start built: the listener of the image cache, one of the engine's metadata steps
    private static ViewTracker tracker() throws Exception {
        // Reads the manager's private enrollmentManager, then that object's field a as a List;
        // renaming either field breaks this lookup.
        Field engine = ExperimentManager.class.getDeclaredField("enrollmentManager");
        engine.setAccessible(true);
        Field steps = ConfigSyncManager.class.getDeclaredField("a");
        steps.setAccessible(true);
        for (Object step : (List<?>) steps.get(engine.get(Apptimize.instance.getExperimentManager()))) {
            if (step instanceof ImageCache) {
                return ((ImageCache) step).listener.tracker;
            }
        }
        // Returns null when no ImageCache step is found, so callers then fail with a
        // NullPointerException.
        return null;
    }

    // a hooked call as a replaced method reports it: its own body runs, then the hooks
    private static void call(Object target, String name, Object... args) throws Exception {
        // Every declared method with this name is called, so all overloads would run.
        for (java.lang.reflect.Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // copyOf pads the arguments with nulls to the eight that invoke takes; more than
                // eight arguments would be cut off.
                Object[] all = Arrays.copyOf(args, 8);
                MethodInvoker.invoke(target, method, all[0], all[1], all[2], all[3], all[4], all[5], all[6], all[7]);
            }
        }
    }
}
