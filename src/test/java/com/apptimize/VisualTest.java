package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Visual variants on a live Activity. The scope and JSON keys are hidden (empty) strings, so a view's scope is
// {"": index} and each node's JSON collapses to {"": its properties}, each property to {"": value}. The property
// names and methods of AutoCompleteTextViewBinder and SettingsRegistrar are hidden too: they find no method.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VisualTest {
    public static class VisualActivity extends Activity {
        TextView text;
        AutoCompleteTextView complete;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("Hello");
            complete = new AutoCompleteTextView(this);
            layout.addView(text);
            layout.addView(complete);
            setContentView(layout);
        }
    }

    private final List<List<JsonValueMap>> removed = new ArrayList<>();
    private final List<List<JsonValueMap>> added = new ArrayList<>();
    private final List<Long> enrolled = new ArrayList<>();
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private ViewTracker tracker;
    private ImageCache images;
    private VisualActivity activity;

    @Before
    public void setUp() {
        AppContext context = new AppContext(new EventReporter());
        Context app = RuntimeEnvironment.getApplication();
        SdkEnvironment env = new SdkEnvironment(app, "primary");
        ExperimentManager manager = new ExperimentManager(new ExperimentStore(env, context, false),
                new EventTracker(context, new EntryStore(app, "visualEvents"), null), Collections::emptyList,
                new MetricsStore(), new AttributeStore(), new FeatureFlagStore(), new VariantStore(env, context,
                new VariantCallbacks() { }, new Settings(), ThreadPools.taskPool), new ExperimentTracker(env, context),
                null, null, null, null, HashMap::new, "app", "key", null, new HashMap<>(), new HashMap<>(), env,
                new SdkEnvironment(app, "local"), new TaskDispatcherImpl(), new SyncScheduler(context, 600000L), app,
                context, new RemoteConfig(context, "key"), false, false) {
            @Override
            public void removeEvents(List<JsonValueMap> sessions) {
                removed.add(new ArrayList<>(sessions));
            }

            @Override
            public void addEvents(List<JsonValueMap> sessions) {
                added.add(new ArrayList<>(sessions));
            }

            @Override
            public void enrollTest(long testId) {
                enrolled.add(testId);
            }
        };
        Settings settings = new Settings();
        images = new ImageCache(app, settings, downloads, null, context);
        tracker = new ViewTracker(getClass().getClassLoader(), new ActivityRegistry(RuntimeEnvironment.getApplication()),
                null, context, manager, settings, images, false);
        activity = Robolectric.buildActivity(VisualActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        downloads.shutdownNow();
    }

    // The rule path of a view: the Activity's scope, the root's, then each view's index in its parent.
    private List<JsonValueMap> pathOf(View view) {
        List<JsonValueMap> path = new ArrayList<>();
        for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            path.add(0, RuleCache.of("", v.getClass(), null, ((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        View root = activity.getWindow().getDecorView();
        path.add(0, RuleCache.of("", root.getClass(), null, null));
        path.add(0, RuleCache.of("", activity.getClass(), null));
        return path;
    }

    private void applyVariant(PayloadBundle... payloads) {
        List<PayloadBundle> list = Arrays.asList(payloads);
        images.load(list, new FlagsLoadedCallback(tracker, tracker.sessionIds.getTopPriority(), list));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void variantTextAndColourAreAppliedAndKeptAfterLayout() {
        int red = Color.RED;
        applyVariant(new PayloadBundle(Arrays.<JsonItem>asList(new JsonEntry("text", "Variant"),
                new JsonEntry("textColor", red), new ParticipationItem(42L)), pathOf(activity.text)),
                new PayloadBundle(Arrays.<JsonItem>asList(new JsonEntry("text", "Pick one"),
                new JsonEntry("textColor", Color.BLUE)), pathOf(activity.complete)));
        assertEquals("Variant", activity.text.getText().toString());
        assertEquals(red, activity.text.getCurrentTextColor());
        assertEquals("Pick one", activity.complete.getText().toString());
        assertEquals(Color.BLUE, activity.complete.getCurrentTextColor());
        assertTrue(enrolled.contains(42L));

        // app code writes over the values: the next layout pass writes the variant again
        activity.text.setText("App");
        activity.complete.setTextColor(Color.GREEN);
        activity.text.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Variant", activity.text.getText().toString());
        assertEquals(Color.BLUE, activity.complete.getCurrentTextColor());

        // a newer set of variants without this view's rule leaves it alone from then on
        applyVariant();
        activity.text.setText("App");
        activity.text.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("App", activity.text.getText().toString());
    }

    @Test
    public void screenJsonListsViewsWithProperties() throws Exception {
        // the AutoCompleteTextView's own two properties find no method (hidden names): only text and colour
        JSONArray described = tracker.resourceLoader.registry().describe(activity.complete);
        assertEquals(2, described.length());
        assertEquals("", described.getJSONObject(0).getString(""));

        TextView popupText = new TextView(activity);
        popupText.setText("In popup");
        Object popup = new Object();
        new ViewEventForwarder(tracker).handleViewEvent(new PopupHandle(popup), popupText);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray screen = tracker.buildActivityJson(activity);
        assertEquals(2, screen.length());
        JSONArray properties = screen.getJSONObject(1).getJSONArray("");
        assertEquals(2, properties.length());
        assertEquals("In popup", properties.getJSONObject(0).get(""));
        assertEquals(popupText.getCurrentTextColor(), properties.getJSONObject(1).get(""));
    }

    @Test
    public void popupShownThenDismissedRemovesAndAddsItsRules() {
        Object popup = new Object();
        View root = new TextView(activity);
        ViewEventForwarder forwarder = new ViewEventForwarder(tracker);
        removed.clear();
        forwarder.handleViewEvent(new PopupHandle(popup), root);
        shadowOf(Looper.getMainLooper()).idle();
        List<JsonValueMap> rules = Collections.singletonList(RuleCache.of("", Object.class, VisualActivity.class));
        assertEquals(Collections.singletonList(rules), removed);
        assertEquals(Collections.singletonList(popup), tracker.getPopupObjects());

        forwarder.handleEvent(new PopupHandle(popup));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(rules), added);
        assertTrue(tracker.getPopupObjects().isEmpty());
        assertNull(tracker.popupCache.getView(new PopupHandle(popup)));
    }
}
