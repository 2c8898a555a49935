/*
 * The SDK's public static API. setup builds every part once per process and publishes the running
 * ApptimizeInternal in instance as its last step. Tracking and attribute calls go to that instance
 * and do nothing while it is null. Variable, test and flag reads go through supplier objects given
 * the current options. Listeners set before setup are stored and handed to ExperimentManager.
 * Listeners set afterwards also go to the running instance.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

public class Apptimize {
    static boolean flag;

    // the running SDK, once set up in this process
    static volatile ApptimizeInternal instance;
    /**
     * Starts as a non-null default, so the suppliers used before setup always have options.
     */
    static volatile ApptimizeOptions options = new ApptimizeOptions();
    private static final MessengerHost messengerHost = new MessengerHost();

    // the listeners set before the start, handed to ExperimentManager
    private static OnExperimentRunListener experimentRunListener;
    private static OnTestRunListener testRunListener;
    private static OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Changed only under the class lock, by the add and remove methods below.
     */
    private static final List<OnExperimentsProcessedListener> processedListeners = new ArrayList<>();

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public enum IsFirstTestRun {
        YES,
        NO
    }

    static void logMessage(String message) {
        Logger.info(Apptimize.class.getSimpleName(), message);
    }

    // The device guard (ConfigCache) has just switched the SDK off here: the running SDK stops, so code blocks run
    // their baseline, variables give their defaults and nothing more is tracked.
    static void onActivated() {
        // One read of the volatile field keeps the check and the shutdown on the same object.
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.getExperimentManager().shutdown();
        }
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    public static void setup(Context context, String appKey, Properties properties) {
        setup(context, appKey, null, properties);
    }

    // Starts the SDK in this process, from the app's Activity or Application; later calls do nothing.
    // A property key the SDK does not know, or a value it cannot read, throws InvalidPropertyException.
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options,
                                         Properties properties) {
        // Under the class lock, a second setup returns here with any app key. instance is set only
        // at the end, so a setup that stopped at the device guard leaves it null, and a later call
        // tries again.
        if (instance != null) {
            return;
        }
        // Null properties behave as an empty set.
        Properties props = properties != null ? properties : new Properties();
        ApptimizeInternal.sanitizeProperties(props);
        String logLevel = ApptimizeInternal.getLogLevel(props);
        if (logLevel != null) {
            // valueOf throws for a name that is not a LogLevel constant, and that is rethrown with
            // the offending value.
            try {
                Logger.setLogLevel(ApptimizeOptions.LogLevel.valueOf(logLevel));
            } catch (IllegalArgumentException e) {
                throw new InvalidPropertyException(logLevel);
            }
        }
        // the SDK mode is checked; the polling interval (none without a mode) is the metadata download's
        ApptimizeInternal.getSdkMode(props);
        Long pollingInterval = ApptimizeInternal.getPollingInterval(props);
        Long flushInterval = ApptimizeInternal.getFlushInterval(props);
        String environment = ApptimizeInternal.getEnvironmentName(props);
        if (options == null) {
            options = new ApptimizeOptions();
        }
        // The options are replaced even when the guard stops the start below.
        Apptimize.options = options;

        Context app = context.getApplicationContext();
        Application application = (Application) app;
        CommonUtils.currentAppKey = appKey;
        // The key-value store is initialized before the stored customer user id is read.
        KeyValueStore.getInstance().init(app);
        String customerUserId = ApptimizeUtils.getStoredUserId(app);
        AppContext sdkContext = new ServiceFactory().get();
        FileLogger.initialize(sdkContext, app);
        // the device guard: the SDK stays off on a device its stored lists name, and the marker file kept until the
        // start is done shows the next start that this one did not finish
        ConfigCache guard = new ConfigCache(app, sdkContext, true, false);
        // The guard reports to analytics even when it then keeps the SDK off.
        guard.reportToAnalytics(sdkContext);
        // An unusable guard ends setup before any tracking or lifecycle hook is installed.
        if (!guard.isUsable()) {
            return;
        }
        // This marker stays on disk until deleteCacheFile below, so any failure in between leaves
        // it for the next start to find.
        guard.writeCacheFile("setup");

        // the state of the chosen environment, and this process's own
        String storeName = Apptimize.class.getName() + (environment == null ? "" : "." + environment);
        SdkEnvironment primary = new SdkEnvironment(app, storeName);
        SdkEnvironment local = new SdkEnvironment(app, storeName + ".local");
        MainThread mainThread = new MainThread();
        ThreadPoolExecutor pool = new DefaultExecutorFactory().get();
        ImageCache images = new ImageCache(app, mainThread, pool, null, sdkContext);
        AttributeStore attributes = new AttributeStore();
        CustomAttributes custom = () -> attributes.getAttributesOfType(AttributeType.CUSTOM);
        // The flush interval defaults to 60000 ms. The last flag is false only when the property
        // is explicitly FALSE; null counts as on.
        ExperimentManager manager = new ExperimentManager(new ExperimentStore(primary, sdkContext, false),
                new EventTracker(sdkContext, new EntryStore(app, storeName + ".events"), customerUserId),
                Collections::emptyList, new MetricsStore(), attributes, new FeatureFlagStore(),
                new GroupListStore(primary, sdkContext, new GroupListCallbacks() { }, mainThread, pool),
                new ExperimentTracker(primary, sdkContext), experimentRunListener, testRunListener, enrollmentListener,
                processedListeners, custom, app.getPackageName(), appKey, customerUserId,
                new HashMap<String, Object>(), new HashMap<String, Object>(), primary, local, images,
                new SyncScheduler(sdkContext, flushInterval != null ? flushInterval : 60000L), app, sdkContext,
                new RemoteConfig(sdkContext, appKey), ApptimizeInternal.isTestMode(props), // verbose in test mode
                !Boolean.FALSE.equals(ApptimizeInternal.getOptionalFlag(props))); // the optional integration
        // Events from the reporter go to the manager from here on.
        sdkContext.getEventReporter().setListener(manager);
        // Console output exists only in verbose mode; otherwise it is null.
        ConsoleLog.output = manager.verbose ? new ConsoleLog() : null; // test mode opens the console

        // the app's lifecycle, behind the device guard (kept per process)
        ActivityRegistry activities = new ActivityRegistry(application);
        // The tracker receives the device guard.
        ForegroundTracker tracker = new ForegroundTracker(activities, sdkContext, guard);
        manager.addCallback(tracker);

        // the link to the editor, when the properties ask for it
        CommandChannel channel = null;
        String editorUrl = ApptimizeInternal.getUrl(props);
        boolean linkEnabled = ApptimizeInternal.getEnabledFlag(props);
        // The editor link needs both the enabled flag and a URL; without them, channel stays null
        // and the view tracker gets null.
        if (linkEnabled && editorUrl != null) {
            channel = new CommandChannel(appKey, CommonUtils.getId(), ApptimizeUtils.resolveDeviceName(options, appKey),
                    editorUrl, ConnectionFactory.DEFAULT, manager, manager::fetchExperiments, sdkContext, false);
            channel.register(tracker);
        }

        // Neither this object nor the ViewTracker below is kept here; they are built for what
        // their constructors set up.
        new EventInterceptor(manager);
        // the visual variants on the app's views; it hooks the hosted screen objects once hooks are installed
        new ViewTracker(app.getClassLoader(), activities, channel, sdkContext, manager, mainThread, images, false);
        AppStateMonitor appState = new AppStateMonitor();
        // App state is registered after the ActivityRegistry, so its callbacks come later for the
        // same event.
        application.registerActivityLifecycleCallbacks(appState);
        new ThreadStackMonitor(sdkContext, appState);
        OptionalFeatureProbe.reportIfEnabled(sdkContext);
        // The messenger's handler runs on the main looper, whatever thread setup runs on.
        messengerHost.messenger = new Messenger(new Handler(Looper.getMainLooper()));

        ApptimizeInternal sdk = new ApptimizeInternal(manager, channel, sdkContext, app, app.getPackageName(),
                primary, local, options, props, linkEnabled);
        // The SDK is initialized before the context is marked ready and before polling starts.
        sdk.initialize();
        sdkContext.setReady(true);
        // The fetch address is the fixed prefix plus the app key; the polling interval may be
        // null.
        new ConnectionFetcher(manager, sdkContext, ConnectionFetcher.address + appKey).start(pollingInterval);
        // The marker goes only after every step above succeeded.
        guard.deleteCacheFile();
        // Publishing last means that static calls made before setup finishes see null and do
        // nothing.
        instance = sdk;
    }

    // Runs the variant of the code block test bound for this user, else its baseline. An exception the variant's
    // method throws is thrown on here.
    public static void runTest(String testName, ApptimizeTest test) {
        // The resolver returns the exception to throw, or null; throwing it here puts it on the
        // caller's stack.
        RuntimeException thrown = new TestErrorResolver(test, testName, options).get();
        if (thrown != null) {
            throw thrown;
        }
    }

    public static String getStringVariable(String name, String defaultValue) {
        // The supplier is given the default value, the name and the current options, and chooses
        // what to return.
        return new StringVarSupplier(defaultValue, name, options).get();
    }

    public static int getIntegerVariable(String name, int defaultValue) {
        return new IntVariableResolver(defaultValue, name, options).get();
    }

    public static double getDoubleVariable(String name, double defaultValue) {
        return new DoubleVariableResolver(defaultValue, name, options).get();
    }

    public static boolean isFeatureFlagOn(String name) {
        return new FeatureFlagSupplier(name, options).get();
    }

    public static void track(String eventName) {
        // Before setup, or after the guard stopped it, the event is dropped.
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.recordEvent(eventName);
        }
    }

    // Adds the value to the metric of that name
    public static void track(String eventName, double value) {
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.recordMetric(eventName, value);
        }
    }

    public static void track(String eventName, Map<String, Object> properties) {
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.recordEvent(eventName, EventType.CUSTOM, properties);
        }
    }

    // Sets the metric of that name to the value
    public static void setMetricValue(String metricName, double value) {
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.recordMetricValue(metricName, value);
        }
    }

    public static void setUserAttribute(String name, Object value) {
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.setAttribute(AttributeType.USER, name, value);
        }
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.applyAttributes(attributes);
        }
    }

    public static Object getUserAttribute(String name) {
        // Unlike the setters, the read goes through a supplier and does not test instance here.
        return new AttributeSupplier(name).get();
    }

    public static void clearUserAttribute(String name) {
        // Clearing sets the value to null.
        setUserAttribute(name, null);
    }

    public static void clearAllUserAttributes() {
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.clearAttributes(AttributeType.USER);
        }
    }

    // Kept across restarts; null clears it
    public static void setCustomerUserId(String customerUserId) {
        ApptimizeInternal sdk = instance;
        if (sdk != null) {
            sdk.setUserId(customerUserId);
        }
    }

    public static String getCustomerUserId() {
        return new CustomerUserIdSupplier().get();
    }

    public static String getAppKey() {
        return new AppKeySupplier().get();
    }

    // The app's id: its package name
    public static String getAppId() {
        return new AppIdSupplier().get();
    }

    // The tests the user is enrolled in, by test name
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return new OptionsTestInfoSupplier(options).get();
    }

    // The user's enrollment data by test id
    public static Map<Long, Map<String, Object>> getExperimentData() {
        return new VariableMapLoader(options).get();
    }

    /**
     * Setters take the class lock that setup holds. A listener is therefore either stored before
     * setup reads it, or reaches the running instance afterwards; it is never lost between the
     * two.
     */
    public static synchronized void setOnExperimentRunListener(OnExperimentRunListener listener) {
        experimentRunListener = listener;
        if (instance != null) {
            instance.addExperimentRunListener(listener);
        }
    }

    public static synchronized void setOnTestRunListener(OnTestRunListener listener) {
        testRunListener = listener;
        if (instance != null) {
            instance.addTestRunListener(listener);
        }
    }

    public static synchronized void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        enrollmentListener = listener;
        if (instance != null) {
            instance.addEnrollmentListener(listener);
        }
    }

    public static synchronized void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        // The list accepts the same listener twice; remove takes out only one occurrence.
        processedListeners.add(listener);
        if (instance != null) {
            instance.addExperimentsProcessedListener(listener);
        }
    }

    public static synchronized void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
        if (instance != null) {
            instance.removeExperimentsProcessedListener(listener);
        }
    }

    static MessengerHost getMessengerHost() {
        return messengerHost;
    }

    // The SDK's Messenger in this process (set by the start) for ApptimizeService. Messages sent to it reach the
    // main thread, where nothing in this build reads them.
    static final class MessengerHost {
        /**
         * Volatile, because setup writes it and other threads read it.
         */
        volatile Messenger messenger;

        Messenger getMessenger() {
            return messenger;
        }
    }
}
