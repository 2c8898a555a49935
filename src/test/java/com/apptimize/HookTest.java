/*
 * Checks EventInterceptor and ActivityInterceptor by writing the names of the nested test classes
 * and their methods into the interceptors' static name tables. Constructing an interceptor then
 * registers its hooks in RuntimeHookManager.hooks, and hooked calls are replayed through
 * MethodInvoker.invoke. Analytics calls must surface as tracking events and custom attributes on
 * an ExperimentManager, and screen calls must reach ScreenEventListener callbacks. The name tables
 * and the hook registry are static, so tearDown resets them after each test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Hooked third-party calls reported to the hook engine's stand-in. The hooked class and method names are hidden
// (empty) strings, so each test writes names of the test classes below into the interceptor's table and registers
// through the interceptor's own code.
@RunWith(RobolectricTestRunner.class)
public class HookTest {
    // stands for another analytics library the app calls
    public static class Library {
        /**
         * Empty bodies: the hooks read the call's arguments, not any effect of the method.
         */
        public void track(String name, Map<String, Object> properties) { }
        public void trackName(String name) { }
        public void trackValue(String name, Object value) { }
        public void purchase(String item, Object price, Map<String, Object> extras) { }
        public void setPlan(Object plan) { }
        public void identify(Object data) { }
    }

    /**
     * set calls build up state on one builder, and send emits it together with the properties
     * passed to send.
     */
    public static class Builder {
        public void set(String key, String value) { }
        public void send(Map<String, Object> properties) { }
    }

    // stands for a screen object hosted in an Activity, and an app subclass of it
    public static class Screen {
        public void attach(Activity activity) { }
        public void shown() { }
        public void hidden() { }
    }

    /**
     * Overrides shown, so its own method has to be hooked separately from Screen's.
     */
    public static class AppScreen extends Screen {
        @Override
        public void shown() { }
    }

    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        // Resets the static tables and the hook registry, which would otherwise carry into the
        // next test in the same JVM.
        Arrays.fill(EventInterceptor.names, "");
        Arrays.fill(ActivityInterceptor.names, "");
        RuntimeHookManager.hooks.clear();
    }

    /**
     * Returns the first declared method with that name, searching up through superclasses;
     * overloads are not told apart, and the name must exist somewhere in the hierarchy.
     */
    private static Method method(Class<?> type, String name) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return method(type.getSuperclass(), name);
    }

    // a hooked call as a replaced method reports it: its own body runs, then the hooks
    private static Object call(Object target, String name, Object... args) {
        // invoke takes exactly eight argument slots, so the arguments are padded with nulls;
        // copyOf would cut off anything past eight.
        Object[] all = Arrays.copyOf(args, 8);
        return MethodInvoker.invoke(target, method(target.getClass(), name), all[0], all[1], all[2], all[3], all[4],
                all[5], all[6], all[7]);
    }

    /**
     * A fresh manager with empty attributes and properties, whose tracking listener records each
     * event as type, name and properties.
     */
    private ExperimentManager manager() {
        AppContext context = new AppContext(new EventReporter());
        Context app = RuntimeEnvironment.getApplication();
        SdkEnvironment env = new SdkEnvironment(app, "hooks");
        GroupListStore groups = new GroupListStore(env, context, new GroupListCallbacks() { }, new MainThread(),
                ThreadPools.taskPool);
        ExperimentManager manager = new ExperimentManager(new ExperimentStore(env, context, false),
                new EventTracker(context, new EntryStore(app, "hookUploads"), null), Collections::emptyList,
                new MetricsStore(), new AttributeStore(), new FeatureFlagStore(), groups,
                new ExperimentTracker(env, context), null, null, null, null, HashMap::new, "app", "key", null,
                new HashMap<String, Object>(), new HashMap<String, Object>(), env, env, new TaskDispatcherImpl(),
                new SyncScheduler(context, 600000), app, context, new RemoteConfig(context, "key"), false, false);
        manager.addTrackingListener(new TrackingListener() {
            @Override
            public void onTestEvent(long testId) { }

            @Override
            public void onTrackingEvent(String name, EventType type, Map<String, Object> properties) {
                // TreeMap sorts the property keys so the recorded string is stable, e.g.
                // {coupon=X, item=book, price=9.5}.
                heard.add(type + " " + name + " " + new java.util.TreeMap<>(properties));
            }
        });
        return manager;
    }

    @Test
    public void hookedAnalyticsCallsEndAsEventsAndAttributesInTheExperimentManager() {
        // The interceptor reads each name from a fixed index, so the order of this array matters.
        String[] names = {Library.class.getName(), Builder.class.getName(), "track", "trackName", "trackValue",
                "purchase", "setPlan", "identify", "set", "send", "value", "item", "price", "Purchase", "plan",
                "screen"};
        System.arraycopy(names, 0, EventInterceptor.names, 0, names.length);
        ExperimentManager manager = manager();
        // Construction alone registers the hooks, as the following assert confirms.
        new EventInterceptor(manager);
        assertFalse(RuntimeHookManager.hooks.isEmpty());

        Library library = new Library();
        call(library, "track", "open", Collections.<String, Object>singletonMap("tab", "home"));
        // Null properties are reported as an empty map.
        call(library, "track", "close", null);
        call(library, "trackName", "tap");
        call(library, "trackValue", "score", 7);
        // A purchase becomes the event "Purchase", with the item and price added beside the
        // extras.
        call(library, "purchase", "book", 9.5, Collections.<String, Object>singletonMap("coupon", "X"));
        Builder builder = new Builder();
        // The builder's "screen" value becomes the event name, and the "step" from send replaces
        // the earlier 2 with 3.
        call(builder, "set", "screen", "Cart");
        call(builder, "set", "step", "2");
        call(builder, "send", Collections.<String, Object>singletonMap("step", "3"));
        // a builder nothing was set on is named after its class
        call(new Builder(), "send", new HashMap<String, Object>());
        assertEquals(Arrays.asList("CUSTOM open {tab=home}", "CUSTOM close {}", "CUSTOM tap {}",
                "CUSTOM score {value=7}", "CUSTOM Purchase {coupon=X, item=book, price=9.5}",
                "CUSTOM Cart {screen=Cart, step=3}", "CUSTOM Builder {}"), heard);

        // setPlan stores the plan as the CUSTOM attribute "plan".
        call(library, "setPlan", "gold");
        assertEquals("gold", manager.getAttribute(AttributeType.CUSTOM, "plan"));
        // the data object's field is named by a hidden string: it is not found and nothing changes
        call(library, "identify", new Object());
        assertEquals("gold", manager.getAttribute(AttributeType.CUSTOM, "plan"));
    }

    @Test
    public void hookedActivityCallsReachTheScreenListenersAndHookTheAppsOwnClasses() {
        final List<String> events = new ArrayList<>();
        ScreenEventListener listener = new ScreenEventListener() {
            @Override
            public void onStop(Object o) {
                events.add("hidden " + o.getClass().getSimpleName());
            }

            @Override
            public void onStart(Object o) {
                events.add("shown " + o.getClass().getSimpleName());
            }

            @Override
            public void onDestroy(Object o) { }

            @Override
            public void onViewAttached(Object o, View child) { }

            @Override
            public void onActivityStarted(Object o, Activity activity) {
                events.add("attached " + o.getClass().getSimpleName() + " to " + activity.getClass().getSimpleName());
            }
        };
        // hidden names: nothing is hooked
        new ActivityInterceptor();
        assertTrue(RuntimeHookManager.hooks.isEmpty());

        // Names for the screen class and its attach, shown and hidden methods, in the order the
        // interceptor reads them.
        String[] names = {Screen.class.getName(), "attach", "shown", "hidden"};
        System.arraycopy(names, 0, ActivityInterceptor.names, 0, names.length);
        ActivityInterceptor interceptor = new ActivityInterceptor();
        // The listener receives every screen callback that follows.
        interceptor.addListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Screen screen = new AppScreen();
        // the app subclass's own override is hooked only once an object of it is attached
        call(screen, "shown");
        // Attaching reports the screen and its activity; after that, AppScreen's shown is hooked,
        // so the next shown and hidden calls are both reported.
        call(screen, "attach", activity);
        call(screen, "shown");
        call(screen, "hidden");
        assertEquals(Arrays.asList("attached AppScreen to Activity", "shown AppScreen", "hidden AppScreen"), events);
    }
}
