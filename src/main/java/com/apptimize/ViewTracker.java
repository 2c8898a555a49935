/*
 * Tracks activities, popups and arbitrary objects through ViewBinders, caching one binder and one
 * rule path per key in three ViewCaches. The constructor wires the binding registry, node factory,
 * event hub and screen reporter, then registers callbacks on the activity registry, command
 * channel, experiment manager and, when enabled, runtime hooks. Those callbacks reach the private
 * methods through the static accessors. Show events remove a key's rule-path events, while hide,
 * dismiss and destroy events add them back. Most entry points assert the main thread via the
 * dispatcher.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {

    static final String TAG = ViewTracker.class.getSimpleName();

    /**
     * Slot 0 names the activity scope, slot 1 the popup scope and slot 2 the object scope. Slot 3
     * is the log message for bad styles, slot 4 the identifier key and slot 5 the styles array
     * key.
     */
    private static final String[] lookupStrings;

    /**
     * Several methods snapshot this at entry. A nonzero value bumps BuildFlags.counter or changes
     * where loops exit.
     */
    public static int flag;

    private final ValueSink valueSink;

    private final ViewCache<Activity> activityCache;

    /*default*/final ViewCache<Object> objectCache;

    /*default*/ViewCache<PopupHandle> popupCache;

    final MainThread dispatcher;

    final ExperimentManager experimentManager;

    final ViewNodeFactory nodeFactory;

    final ScreenReporter screenReporter;

    /**
     * When false, every activity is allowed. When true, ActivityFilter decides per activity.
     */
    final boolean filterByActivity;

    ImageCache imageCache;

    private ViewEventHub hub;

    /**
     * Starts as RuleTree.empty(). It is handed to each new binder, pushed through setState, and
     * its top priority is captured when styles load.
     */
    RuleTree rules;

    /*default*/final Map<Object, Boolean> visibilityMap;

    private BindingRegistry registry;

    /**
     * Resources come from imageCache, and SdkInfo and ContextBindings also receive imageCache
     * itself. Every other group only receives the registry.
     */
    private static void initModules(BindingRegistry registry, ImageCache imageCache) {

        Resources resources = imageCache.getResources();

        ResourceBindings.register(registry, resources);
        SdkInfo.register(registry, resources, imageCache);

        AbsListViewBinder.registerBindings(registry);

        CoreBindings.register(registry);
        CommonBindings.register(registry);
        StandardBindings.register(registry);

        AutoCompleteTextViewBinder.registerBindings(registry);

        PlatformBindings.register(registry);

        SupportBindings.register(registry);

        BuiltinBindings.register(registry);

        ExtraBindings.register(registry);

        ContextBindings.register(registry, imageCache);
    }

    public ViewTracker(ClassLoader runtimeClassLoader, ActivityRegistry activityRegistry, CommandChannel commandChannel, AppContext appContext, ExperimentManager experimentManager, MainThread mainThread, ImageCache imageCache, boolean filterByActivity) {
        int flagSnapshot = ViewTracker.flag;
        // Caches, the visibility map and rules are set before any listener is registered, so
        // callbacks never see them null.
        this.activityCache = new ViewCache<Activity>(true);
        this.objectCache = new ViewCache<Object>(true);
        this.popupCache = new ViewCache<PopupHandle>(false);
        this.visibilityMap = new WeakHashMap<Object,Boolean>();
        this.rules = RuleTree.empty();

        this.dispatcher = mainThread;
        this.imageCache = imageCache;
        this.experimentManager = experimentManager;
        this.hub = new ViewEventHub(mainThread, appContext);
        this.hub.addListener(new ViewEventForwarder(this));

        // The registry must exist before the node factory, which takes it. setFactory then closes
        // the two-way link once both exist, and initModules runs only after that.
        this.registry = new BindingRegistry();
        this.valueSink = new ValueSink(this);
        this.nodeFactory = new ViewNodeFactory(runtimeClassLoader, this.registry, mainThread, this.valueSink, appContext);
        this.filterByActivity = filterByActivity;

        this.registry.setFactory(this.nodeFactory);

        ViewTracker.initModules(this.registry, imageCache);

        // The screen reporter is built after the node factory and gets the app context's state. It
        // also becomes the image cache's listener below.
        this.screenReporter = new ScreenReporter(this, commandChannel, appContext.getState(), mainThread);
        // A null activity registry or command channel is allowed and simply skips that hookup.
        if (activityRegistry != null) {
            activityRegistry.addListener(new TrackerActivityCallbacks(this, null));
        }
        if (commandChannel != null) {
            commandChannel.setDelegate(new CommandListener(this, null));
        }

        imageCache.setListener(this.screenReporter);

        // Handle existing setup
        if (experimentManager.getCurrentState() != null) {
            // A state already present when the tracker is built gets a refresh that is not marked
            // as a user event. Later state changes arrive through the UserStateListener added
            // next.
            this.postRefresh(false);
        }
        experimentManager.addExperimentListener(new UserStateListener(this, null));

        // Hook listeners are only registered when RuntimeHookManager reports started and enabled.
        if (RuntimeHookManager.isStartedAndEnabled()) {
            if (activityRegistry != null) {
                activityRegistry.addListener(new HookActivityListener(this, null));
            }
            this.nodeFactory.getHooks().addListener(new HookListener(this, null));
        }

        if (flagSnapshot != 0) {
            BuildFlags.counter++;
        }
    }

    /**
     * Constructor-time refreshes pass false; refreshNow passes true.
     */
    private void postRefresh(boolean userEvent) {
        this.dispatcher.post(new RefreshTask(this, userEvent));
    }

    /**
     * Returns the activity binder's JSON first, followed by the JSON of popup binders from
     * popupCache, which are not filtered by activity. A filtered-out activity yields an empty
     * array. Lazily creates the activity binder.
     */
    public JSONArray buildActivityJson(Activity activity) {
        int flagSnapshot = ViewTracker.flag;
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();
        JSONArray screens = new JSONArray();
        if(this.isActivityAllowed(activity)) {
            ViewBinder activityView = this.getOrCreateActivityView(activity);
            screens.put(activityView.toJson());

            Iterator i = this.popupCache.getViews().iterator();

            do {
                if(!i.hasNext()) {
                    break;
                }

                ViewBinder popupBinder = (ViewBinder)i.next();
                screens.put(popupBinder.toJson());
            } while(flagSnapshot == 0);
        }

        return screens;
    }

    /*default*/final ViewBinder getOrCreateActivityView(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();
        ViewBinder activityBinder = this.activityCache.getView(activity);
        if(activityBinder != null) {
            return activityBinder;
        } else {
            activityBinder = ViewBinder.forActivity(activity, this.rules, this.nodeFactory);
            this.activityCache.putView(activity, activityBinder);
            return activityBinder;
        }
    }

    /**
     * Unlike the activity variant, there is no assertActivity check here. The activity is only
     * used when building a new binder.
     */
    private ViewBinder getOrCreatePopupView(Activity activity, PopupHandle popup, View popupRootView) {
        this.dispatcher.assertMainThread();
        ViewBinder popupBinder = this.popupCache.getView(popup);
        if(popupBinder != null) {
            return popupBinder;
        } else {
            popupBinder = ViewBinder.forPopup(popup, activity, popupRootView, this.rules, this.nodeFactory);
            this.popupCache.putView(popup, popupBinder);
            return popupBinder;
        }
    }

    /**
     * priority only matters on the first call for an object, since later calls return the cached
     * binder.
     */
    private ViewBinder getOrCreateObjectView(Object object, View objectView, Integer priority) {
        this.dispatcher.assertMainThread();
        ViewBinder objectBinder = this.objectCache.getView(object);
        if(objectBinder != null) {
            return objectBinder;
        } else {
            objectBinder = ViewBinder.forObject(object, objectView, priority, this.rules, this.nodeFactory);
            this.objectCache.putView(object, objectBinder);
            return objectBinder;
        }
    }

    /*default*/final List<JsonValueMap> getActivityRulePath(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();

        List path = this.activityCache.getRulePath(activity);
        if(path != null) {
            return path;
        } else {
            JsonValueMap cacheKey = ScopeCache.of(lookupStrings[0], activity.getClass(), null);
            ComponentPath pathHolder = new ComponentPath(this, cacheKey);
            this.activityCache.putRulePath(activity, pathHolder);
            return pathHolder;
        }
    }

    private List<JsonValueMap> getPopupRulePath(Activity activity, PopupHandle popup) {
        this.dispatcher.assertMainThread();
        List path = this.popupCache.getRulePath(popup);
        if(path != null) {
            return path;
        } else {
            // The key includes both the popup's class and the activity's class, so the same popup
            // type shown in two activity types gets distinct keys.
            JsonValueMap cacheKey = ScopeCache.of(lookupStrings[1], popup.getPopup().getClass(), activity.getClass());
            ComponentPath pathHolder = new ComponentPath(this, cacheKey);
            this.popupCache.putRulePath(popup, pathHolder);
            return pathHolder;
        }
    }

    /**
     * The path is cached per object, so a later call with a different priority still returns the
     * path built with the first priority.
     */
    private List<JsonValueMap> getObjectRulePath(Object object, Integer priority) {
        this.dispatcher.assertMainThread();
        List path = this.objectCache.getRulePath(object);
        if(path != null) {
            return path;
        } else {
            JsonValueMap cacheKey = ScopeCache.of(lookupStrings[2], object.getClass(), null, priority);
            ComponentPath pathHolder = new ComponentPath(this, cacheKey);
            this.objectCache.putRulePath(object, pathHolder);
            return pathHolder;
        }
    }

    /**
     * Unwraps each cached PopupHandle into its underlying popup object.
     */
    public List<Object> getPopupObjects() {
        int flagSnapshot = ViewTracker.flag;
        ArrayList contents = new ArrayList();
        Iterator i = this.popupCache.getKeys().iterator();

        while(i.hasNext()) {
            PopupHandle popup = (PopupHandle)i.next();
            contents.add(popup.getPopup());

            if(flagSnapshot != 0) {
                break;
            }
        }

        return contents;
    }

    /*default*/final List<ViewBinder> getAllViews() {
        ArrayList views = new ArrayList();
        views.addAll(this.activityCache.getViews());
        views.addAll(this.popupCache.getViews());
        views.addAll(this.objectCache.getViews());
        return views;
    }

    /*default*/final void refreshNow() {
        this.dispatcher.flush();
        this.postRefresh(true);
    }

    /*default*/final void requestReload() {
        this.dispatcher.schedule(new ReloadTask(this));
    }

    /**
     * optString yields an empty string when the identifier key is missing. A missing or non-array
     * styles entry throws JSONException, which is only logged, and the screen reporter still
     * updates afterwards.
     */
    private void applyWysiwygJson(Activity activity, JSONObject wysiwyg) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();
        this.screenReporter.setIdentifier(wysiwyg.optString(lookupStrings[4]));

        try {
            JSONArray stylesJson = wysiwyg.getJSONArray(lookupStrings[5]);
            List styles = PayloadBundle.fromJsonArray(stylesJson);
            // The top priority is captured before the asynchronous load, so the callback gets the
            // value from request time even if rules change meanwhile.
            Integer topPriority = this.rules.getTopPriority();
            this.imageCache.load(styles, new StylesLoadedCallback(this, topPriority, styles));
        } catch (JSONException ex) {
            Logger.infoTaggedThrowable(TAG, lookupStrings[3], ex);
        }

        this.screenReporter.update();
    }

    private void applyWysiwyg(JSONObject wysiwyg) {
        this.screenReporter.apply(wysiwyg);
    }

    /**
     * Every call registers two new listener instances, so calling it again for the same view adds
     * further listeners.
     */
    private void attachViewListeners(ViewBinder binder, View toplevelView) {
        this.dispatcher.assertMainThread();

        ViewTreeObserver observer = toplevelView.getViewTreeObserver();
        if(observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        if(binder != null) {
            binder.setState(this.rules);
        }

        this.screenReporter.update();
    }

    /*default*/final void updateScreen() {

        this.screenReporter.update();
    }

    /*default*/final void onActivityResumed(Activity activity) {
        // The dispatcher learns the current activity before the resume callback is passed to
        // withActivity.
        this.dispatcher.setCurrentActivity(activity);
        this.dispatcher.withActivity(new ActivityResumeCallback(this));
    }

    // The Activity's screen stops: its variants' view-hidden events are sent
    /*default*/final void onActivityPaused(Activity activity) {
        ViewBinder binder = this.activityCache.getView(activity);
        // Pausing never creates a binder, so an activity that never had one has nothing to stop.
        if(binder != null) {
            binder.node.stop();
        }
    }

    /**
     * Only re-adds events when a rule path was built earlier; a destroyed activity never gets a
     * new path here.
     */
    private void notifyActivityDestroyed(Activity activity) {
        List path = this.activityCache.getRulePath(activity);
        if(path != null) {
            this.experimentManager.addEvents(path);
        }

    }

    private void onActivityCreated(Activity activity) {
        this.dispatcher.registerActivity(activity);
    }

    /**
     * Records whether the activity passes the filter, replacing any earlier value for the same
     * view.
     */
    private void trackVisibility(Object view, Activity activity) {
        this.visibilityMap.put(view, this.isActivityAllowed(activity));
    }

    /**
     * Lookups only, nothing is created: with no path or binder cached, the matching step is
     * skipped.
     */
    private void notifyObjectShown(Object view) {
        List path = this.objectCache.getRulePath(view);
        if(path != null) {
            this.experimentManager.removeEvents(path);
        }
        ViewBinder binder = this.objectCache.getView(view);
        if(binder != null) {
            binder.node.start();
        }

    }

    /*default*/final void scheduleObjectUpdate(Object object, View objectView, Integer priority) {
        this.dispatcher.schedule(new ObjectUpdateTask(this, object, objectView, priority));
    }

    /**
     * Mirror of notifyObjectShown: events are added back and the node is stopped, each only if
     * already cached.
     */
    private void notifyObjectHidden(Object hiddenObject) {
        List path = this.objectCache.getRulePath(hiddenObject);
        if(path != null) {
            this.experimentManager.addEvents(path);
        }
        ViewBinder binder = this.objectCache.getView(hiddenObject);
        if(binder != null) {
            binder.node.stop();
        }

    }

    /**
     * The popup is not processed now. PopupShowCallback runs once the dispatcher supplies an
     * activity.
     */
    private void schedulePopupShow(PopupHandle popup, View root) {
        this.dispatcher.withActivity(new PopupShowCallback(this, popup, root));
    }

    /**
     * Events are re-added immediately if the popup has a path. The remaining dismissal work is
     * deferred through withActivity.
     */
    private void dismissPopup(PopupHandle popup) {
        List path = this.popupCache.getRulePath(popup);
        if(path != null) {
            this.experimentManager.addEvents(path);
        }

        this.dispatcher.withActivity(new PopupDismissListener(this, popup));
    }

    /*default*/final boolean isActivityAllowed(Activity activity) {

        return !this.filterByActivity ? true : ActivityFilter.isEnabled(activity);
    }

    // Accessors for the private members, used by the callback classes of this package
    static void attachViewListeners(ViewTracker tracker, ViewBinder binder, View toplevelView) {
        tracker.attachViewListeners(binder, toplevelView);
    }

    static ViewBinder getOrCreateObjectView(ViewTracker tracker, Object object, View objectView, Integer priority) {
        return tracker.getOrCreateObjectView(object, objectView, priority);
    }

    static List getObjectRulePath(ViewTracker tracker, Object object, Integer priority) {
        return tracker.getObjectRulePath(object, priority);
    }

    static ViewBinder getOrCreatePopupView(ViewTracker tracker, Activity activity, PopupHandle popup, View popupRootView) {
        return tracker.getOrCreatePopupView(activity, popup, popupRootView);
    }

    static List getPopupRulePath(ViewTracker tracker, Activity activity, PopupHandle popup) {
        return tracker.getPopupRulePath(activity, popup);
    }

    static void notifyActivityDestroyed(ViewTracker tracker, Activity activity) {
        tracker.notifyActivityDestroyed(activity);
    }

    static void onActivityCreated(ViewTracker tracker, Activity activity) {
        tracker.onActivityCreated(activity);
    }

    static void trackVisibility(ViewTracker tracker, Object view, Activity activity) {
        tracker.trackVisibility(view, activity);
    }

    static void notifyObjectShown(ViewTracker tracker, Object view) {
        tracker.notifyObjectShown(view);
    }

    static void notifyObjectHidden(ViewTracker tracker, Object hiddenObject) {
        tracker.notifyObjectHidden(hiddenObject);
    }

    static void schedulePopupShow(ViewTracker tracker, PopupHandle popup, View root) {
        tracker.schedulePopupShow(popup, root);
    }

    static void dismissPopup(ViewTracker tracker, PopupHandle popup) {
        tracker.dismissPopup(popup);
    }

    static void applyWysiwygJson(ViewTracker tracker, Activity activity, JSONObject wysiwyg) {
        tracker.applyWysiwygJson(activity, wysiwyg);
    }

    static void applyWysiwyg(ViewTracker tracker, JSONObject wysiwyg) {
        tracker.applyWysiwyg(wysiwyg);
    }

    static void postRefresh(ViewTracker tracker, boolean userEvent) {
        tracker.postRefresh(userEvent);
    }

    // Decodes the lookup strings with a rotating XOR key
    static {
        // Six slots are filled in order. The starting pass of -1 writes slot 0, then passes 0
        // through 4 write slots 1 through 5, and pass 4 leaves the loop.
        String[] decoded = new String[6];
        String[] target = decoded;
        int field = 0;
        String next = "";
        int nextPass = -1;

        decode:
        while (true) {
            int pass = nextPass;
            char[] data = next.toCharArray();
            int length = data.length;
            int off = 0;
            int limit = length;
            char[] chars = data;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }

            while (true) {
                if (state == 0) {
                    char[] buffer = chars;
                    int index = off;
                    while (true) {
                        char testChar = buffer[index];
                        int key;
                        // The key depends on off % 5, so position 7 uses the same key as position
                        // 2.
                        switch (off % 5) {
                            case 0:
                                key = 81;
                                break;
                            case 1:
                                key = 55;
                                break;
                            case 2:
                                key = 104;
                                break;
                            case 3:
                                key = 59;
                                break;
                            default:
                                key = 111;
                                break;
                        }
                        buffer[index] = (char) (testChar ^ key);
                        off++;
                        if (limit != 0) {
                            break;
                        }
                        buffer = chars;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }

                if (limit <= off) {
                    String value = new String(chars).intern();
                    switch (pass) {
                        case 0:
                            target[field] = value;
                            target = decoded;
                            field = 2;
                            next = "";
                            nextPass = 1;
                            continue decode;
                        case 1:
                            target[field] = value;
                            target = decoded;
                            field = 3;
                            next = "";
                            nextPass = 2;
                            continue decode;
                        case 2:
                            target[field] = value;
                            target = decoded;
                            field = 4;
                            next = "";
                            nextPass = 3;
                            continue decode;
                        case 3:
                            target[field] = value;
                            target = decoded;
                            field = 5;
                            next = "";
                            nextPass = 4;
                            continue decode;
                        case 4:
                            target[field] = value;
                            break decode;
                        default:
                            target[field] = value;
                            target = decoded;
                            field = 1;
                            next = "";
                            nextPass = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }

        // Published only after all six slots are written.
        lookupStrings = decoded;
    }
}
