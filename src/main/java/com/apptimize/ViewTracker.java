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

    private static final String[] lookupStrings;

    public static int flag;

    private final ValueSink lifecycleHelper;

    private final ViewCache<Activity> activityCache;

    /*default*/final ViewCache<Object> objectCache;

    /*default*/ViewCache<PopupHandle> popupCache;

    final MainThread dispatcher;

    final ExperimentManager listenerDispatcher;

    final BindingFactory resourceLoader;

    final ImageCallback wysiwygManager;

    final boolean filterByActivity;

    ImageCache appContext;

    private ViewEventHub hub;

    RuleSet2 sessionIds;

    /*default*/final Map<Object, Boolean> visibilityMap;

    private BindingRegistry registry;

    private static void initModules(BindingRegistry registry, ImageCache applicationContext) {

        Resources resources = applicationContext.getResources();

        ResourceBindings.register(registry, resources);
        SdkInfo.register(registry, resources, applicationContext);

        SettingsRegistrar.registerSettings(registry);

        CoreBindings.register(registry);
        CommonBindings.register(registry);
        StandardBindings.register(registry);

        AutoCompleteTextViewBinder.registerBindings(registry);

        PlatformBindings.register(registry);

        SupportBindings.register(registry);

        BuiltinBindings.register(registry);

        ExtraBindings.register(registry);

        ContextBindings.register(registry, applicationContext);
    }

    public ViewTracker(ClassLoader runtimeClassLoader, ActivityRegistry activityStackContext, CommandChannel commandChannel, AppContext isSessionActive, ExperimentManager eventQueue, MainThread messageBus, ImageCache applicationContext, boolean runChecks) {
        int flagSnapshot = ViewTracker.flag;
        this.activityCache = new ViewCache<Activity>(true);
        this.objectCache = new ViewCache<Object>(true);
        this.popupCache = new ViewCache<PopupHandle>(false);
        this.visibilityMap = new WeakHashMap<Object,Boolean>();
        this.sessionIds = RuleSet2.empty();

        this.dispatcher = messageBus;
        this.appContext = applicationContext;
        this.listenerDispatcher = eventQueue;
        this.hub = new ViewEventHub(messageBus, isSessionActive);
        this.hub.addListener(new ViewEventForwarder(this));

        this.registry = new BindingRegistry();
        this.lifecycleHelper = new ValueSink(this);
        this.resourceLoader = new BindingFactory(runtimeClassLoader, this.registry, messageBus, this.lifecycleHelper, isSessionActive);
        this.filterByActivity = runChecks;

        this.registry.setFactory(this.resourceLoader);

        ViewTracker.initModules(this.registry, applicationContext);

        this.wysiwygManager = new ImageCallback(this, commandChannel, isSessionActive.getState(), messageBus);
        if (activityStackContext != null) {
            activityStackContext.addListener(new TrackerActivityCallbacks(this, null));
        }
        if (commandChannel != null) {
            commandChannel.setDelegate(new CommandListener(this, null));
        }

        applicationContext.setListener(this.wysiwygManager);

        // Handle existing setup
        if (eventQueue.getCurrentState() != null) {
            this.postRefresh(false);
        }
        eventQueue.addExperimentListener(new UserStateListener(this, null));

        if (RuntimeHookManager.isStartedAndEnabled()) {
            if (activityStackContext != null) {
                activityStackContext.addListener(new HookActivityListener(this, null));
            }
            this.resourceLoader.getHooks().addListener(new HookListener(this, null));
        }

        if (flagSnapshot != 0) {
            int counter = BuildFlags.counter;
            counter++;
            BuildFlags.counter = counter;
        }
    }

    private void postRefresh(boolean userEvent) {
        this.dispatcher.post(new RefreshTask(this, userEvent));
    }

    public JSONArray buildActivityJson(Activity activity) {
        int flagSnapshot = ViewTracker.flag;
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();
        JSONArray peopleResponse = new JSONArray();
        if(this.isActivityAllowed(activity)) {
            ViewBinder activityView = this.getOrCreateActivityView(activity);
            peopleResponse.put(activityView.toJson());

            Iterator i = this.popupCache.getViews().iterator();

            do {
                if(!i.hasNext()) {
                    break;
                }

                ViewBinder popupDV = (ViewBinder)i.next();
                peopleResponse.put(popupDV.toJson());
            } while(flagSnapshot == 0);
        }

        return peopleResponse;
    }

    /*default*/final ViewBinder getOrCreateActivityView(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();
        ViewBinder activityDV = this.activityCache.getView(activity);
        if(activityDV != null) {
            return activityDV;
        } else {
            activityDV = ViewBinder.forActivity(activity, this.sessionIds, this.resourceLoader);
            this.activityCache.putView(activity, activityDV);
            return activityDV;
        }
    }

    private ViewBinder getOrCreatePopupView(Activity activity, PopupHandle o, View popupRootView) {
        this.dispatcher.assertMainThread();
        ViewBinder popupDV = this.popupCache.getView(o);
        if(popupDV != null) {
            return popupDV;
        } else {
            popupDV = ViewBinder.forView(o, activity, popupRootView, this.sessionIds, this.resourceLoader);
            this.popupCache.putView(o, popupDV);
            return popupDV;
        }
    }

    private ViewBinder getOrCreateObjectView(Object object, View objectView, Integer priority) {
        this.dispatcher.assertMainThread();
        ViewBinder viewDV = this.objectCache.getView(object);
        if(viewDV != null) {
            return viewDV;
        } else {
            viewDV = ViewBinder.forObject(object, objectView, priority, this.sessionIds, this.resourceLoader);
            this.objectCache.putView(object, viewDV);
            return viewDV;
        }
    }

    /*default*/final List<JsonValueMap> getActivityListeners(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();

        List listeners = this.activityCache.getListeners(activity);
        if(listeners != null) {
            return listeners;
        } else {
            JsonValueMap cacheKey = ScopeCache.of(lookupStrings[0], activity.getClass(), null);
            ComponentPath pathHolder = new ComponentPath(this, cacheKey);
            this.activityCache.putListeners(activity, pathHolder);
            return pathHolder;
        }
    }

    private List<JsonValueMap> getPopupListeners(Activity activity, PopupHandle o) {
        this.dispatcher.assertMainThread();
        List listeners = this.popupCache.getListeners(o);
        if(listeners != null) {
            return listeners;
        } else {
            JsonValueMap cacheKey = ScopeCache.of(lookupStrings[1], o.getPopup().getClass(), activity.getClass());
            ComponentPath pathHolder = new ComponentPath(this, cacheKey);
            this.popupCache.putListeners(o, pathHolder);
            return pathHolder;
        }
    }

    private List<JsonValueMap> getObjectListeners(Object object, Integer priority) {
        this.dispatcher.assertMainThread();
        List listeners = this.objectCache.getListeners(object);
        if(listeners != null) {
            return listeners;
        } else {
            JsonValueMap cacheKey = ScopeCache.of(lookupStrings[2], object.getClass(), null, priority);
            ComponentPath pathHolder = new ComponentPath(this, cacheKey);
            this.objectCache.putListeners(object, pathHolder);
            return pathHolder;
        }
    }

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

    private void applyWysiwygJson(Activity activity, JSONObject wysiwyg) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertMainThread();
        this.wysiwygManager.setIdentifier(wysiwyg.optString(lookupStrings[4]));

        try {
            JSONArray e = wysiwyg.getJSONArray(lookupStrings[5]);
            List flags = PayloadBundle.fromJsonArray(e);
            Integer topPriorty = this.sessionIds.getTopPriority();
            this.appContext.load(flags, new FlagsLoadedCallback(this, topPriorty, flags));
        } catch (JSONException ex) {
            Logger.infoTaggedThrowable(TAG, lookupStrings[3], ex);
        }

        this.wysiwygManager.update();
    }

    private void applyWysiwyg(JSONObject wysiwyg) {
        this.wysiwygManager.apply(wysiwyg);
    }

    private void attachViewListeners(ViewBinder dv, View toplevelView) {
        this.dispatcher.assertMainThread();

        ViewTreeObserver observer = toplevelView.getViewTreeObserver();
        if(observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        if(dv != null) {
            dv.setState(this.sessionIds);
        }

        this.wysiwygManager.update();
    }

    /*default*/final void flushPending() {

        this.wysiwygManager.update();
    }

    /*default*/final void onActivityStarted(Activity activity) {
        this.dispatcher.setCurrentActivity(activity);
        this.dispatcher.withActivity(new ActivityResumeCallback(this));
    }

    // The Activity's screen stops: its variants' view-hidden events are sent
    /*default*/final void onActivityPaused(Activity activity) {
        ViewBinder dv = this.activityCache.getView(activity);
        if(dv != null) {
            dv.node.stop();
        }
    }

    private void notifyActivityDestroyed(Activity activity) {
        List listeners = this.activityCache.getListeners(activity);
        if(listeners != null) {
            this.listenerDispatcher.addEvents(listeners);
        }

    }

    private void onActivityCreated(Activity activity) {
        this.dispatcher.registerActivity(activity);
    }

    private void trackVisibility(Object view, Activity activity) {
        this.visibilityMap.put(view, Boolean.valueOf(this.isActivityAllowed(activity)));
    }

    private void notifyObjectShown(Object view) {
        List listeners = this.objectCache.getListeners(view);
        if(listeners != null) {
            this.listenerDispatcher.removeEvents(listeners);
        }
        ViewBinder dv = this.objectCache.getView(view);
        if(dv != null) {
            dv.node.start();
        }

    }

    /*default*/final void scheduleObjectUpdate(Object object, View objectView, Integer priority) {
        this.dispatcher.schedule(new ObjectUpdateTask(this, object, objectView, priority));
    }

    private void notifyObjectHidden(Object hiddenObject) {
        List listeners = this.objectCache.getListeners(hiddenObject);
        if(listeners != null) {
            this.listenerDispatcher.addEvents(listeners);
        }
        ViewBinder dv = this.objectCache.getView(hiddenObject);
        if(dv != null) {
            dv.node.stop();
        }

    }

    private void schedulePopupShow(PopupHandle popup, View root) {
        this.dispatcher.withActivity(new PopupShowCallback(this, popup, root));
    }

    private void dismissPopup(PopupHandle popup) {
        List listeners = this.popupCache.getListeners(popup);
        if(listeners != null) {
            this.listenerDispatcher.addEvents(listeners);
        }

        this.dispatcher.withActivity(new PopupDismissListener(this, popup));
    }

    /*default*/final boolean isActivityAllowed(Activity activity) {

        return !this.filterByActivity ? true : ActivityFilter.isEnabled(activity);
    }

    // Accessors for the private members, used by the callback classes of this package
    static void access$1600(ViewTracker tracker, ViewBinder dv, View toplevelView) {
        tracker.attachViewListeners(dv, toplevelView);
    }

    static ViewBinder access$2100(ViewTracker tracker, Object object, View objectView, Integer priority) {
        return tracker.getOrCreateObjectView(object, objectView, priority);
    }

    static List access$2200(ViewTracker tracker, Object object, Integer priority) {
        return tracker.getObjectListeners(object, priority);
    }

    static ViewBinder access$2300(ViewTracker tracker, Activity activity, PopupHandle popup, View popupRootView) {
        return tracker.getOrCreatePopupView(activity, popup, popupRootView);
    }

    static List access$2400(ViewTracker tracker, Activity activity, PopupHandle popup) {
        return tracker.getPopupListeners(activity, popup);
    }

    static void access$2800(ViewTracker tracker, Activity activity) {
        tracker.notifyActivityDestroyed(activity);
    }

    static void access$2900(ViewTracker tracker, Activity activity) {
        tracker.onActivityCreated(activity);
    }

    static void access$3000(ViewTracker tracker, Object view, Activity activity) {
        tracker.trackVisibility(view, activity);
    }

    static void access$3100(ViewTracker tracker, Object view) {
        tracker.notifyObjectShown(view);
    }

    static void access$3400(ViewTracker tracker, Object hiddenObject) {
        tracker.notifyObjectHidden(hiddenObject);
    }

    static void access$3500(ViewTracker tracker, PopupHandle popup, View root) {
        tracker.schedulePopupShow(popup, root);
    }

    static void access$3600(ViewTracker tracker, PopupHandle popup) {
        tracker.dismissPopup(popup);
    }

    static void access$3700(ViewTracker tracker, Activity activity, JSONObject wysiwyg) {
        tracker.applyWysiwygJson(activity, wysiwyg);
    }

    static void access$3900(ViewTracker tracker, JSONObject wysiwyg) {
        tracker.applyWysiwyg(wysiwyg);
    }

    static void access$4000(ViewTracker tracker, boolean userEvent) {
        tracker.postRefresh(userEvent);
    }

    // Decodes the lookup strings with a rotating XOR key
    static {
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

        lookupStrings = decoded;
    }
}
