/*
 * Coordinates experiment enrollment, user attributes and event tracking. The constructor wires the
 * stores, the sync scheduler and a ConfigSyncManager together, then runs a first refresh. Each
 * refresh builds a TargetingSnapshot from attributes, feature flags, variants, groups and remote
 * config. It passes that snapshot, the active test ids and the current TestResults to the
 * ConfigSyncManager, with an ApplyResultsTask built from this manager. Test use flows through
 * enrollTest and refreshTest: both dedupe through pendingTestIds, which handleExperimentsReady
 * clears, then record counters, persist participation attributes and post to the run listeners.
 * Most public entry points first check `stopped` and do their work under this object's monitor.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Guarded state such as pendingTestIds, activeTestIds and testInfoCache is touched only under this
 * instance's monitor. The three listener lists are copy-on-write, so they can be iterated without
 * the lock while other threads add to them.
 */
public class ExperimentManager implements EventReporter.Listener {
    static final String TAG = ExperimentManager.class.getSimpleName();

    private final ExperimentStore store;
    final EventTracker eventTracker;
    final SyncScheduler syncScheduler;
    private final ConfigSyncManager enrollmentManager;
    private final ExperimentSource experimentSource;
    private final MetricsStore metricsStore;
    private final AttributeStore attributeStore;
    private final FeatureFlagStore featureFlagStore;
    private final GroupListStore groupRegistry;
    private final ExperimentTracker participationTracker;
    private final CustomAttributes customAttributes;
    private final String appKey;
    private final Context context;
    private final TaskExecutor taskExecutor;
    private final boolean trackExternally;
    final boolean verbose;

    private String customerUserId;
    private AppContext appContext;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    private EventLogger eventLogger;
    /**
     * Running total of outstanding sync requests. Only handleSyncRequest changes it, and only on
     * the worker thread, which is what guards it instead of the monitor.
     */
    private int pendingRequests = 0;
    /**
     * Set only by shutdown and never reset here. It is volatile so the unsynchronized early-return
     * checks in enrollTest, trackEvent, recordMetric and similar methods see it without taking the
     * lock.
     */
    volatile boolean stopped = false;
    private RemoteConfig remoteConfig;

    /**
     * Package-visible list filled by addExperimentListener. Copy-on-write lets readers iterate it
     * while tasks are still being added.
     */
    List<Task> experimentListeners = new CopyOnWriteArrayList<>();

    /**
     * Seeded from the constructor's exclusiveListeners. notifyExperimentsProcessed copies this
     * list under the lock, so the posted task works on a fixed list.
     */
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();

    /**
     * Iterated by notifyTestEvent and notifyTrackingEvent, sometimes outside the monitor, which
     * the copy-on-write list allows.
     */
    private List<TrackingListener> trackingListeners = new CopyOnWriteArrayList<>();

    /**
     * Ids already counted in the current processing pass. A false return from add marks a
     * duplicate. handleExperimentsReady clears the set, so a test is counted again after each
     * pass. It is a plain HashSet, so every access happens under the monitor.
     */
    private final Set<Long> pendingTestIds = new HashSet<>();

    /**
     * Restored from stored state in the constructor, or started empty. It is passed to the
     * ConfigSyncManager on every refresh and run, and written back by updateActiveTests.
     */
    private final Set<Long> activeTestIds;

    private final SessionState sessionState;

    /**
     * Both methods are resolved once by loadReflectionMethods. notifyExternalTestEnrolled does
     * nothing unless both are non-null.
     */
    private Method setVariantsMethod = null;
    private Method setEnrolledNamesMethod = null;
    /**
     * Memoized result of getTestInfos. notifyExperimentsProcessed, notifyEnrolled,
     * notifyUnenrolled and refreshTest each reset it to null, so the next read rebuilds it from
     * current state.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache = null;

    /**
     * The order of steps matters. The reflection lookup and the event logger are set up first. The
     * ConfigSyncManager must exist before the scheduler is attached, the state listener is
     * registered and the first refreshExperiments call runs, because that call reads
     * enrollmentManager and activeTestIds.
     */
    public ExperimentManager(ExperimentStore experimentStore,
                             EventTracker eventTracker,
                             ExperimentSource experimentSource,
                             MetricsStore metricsStore,
                             AttributeStore attributeStore,
                             FeatureFlagStore featureFlagStore,
                             GroupListStore groupRegistry,
                             ExperimentTracker participationTracker,
                             Apptimize.OnExperimentRunListener experimentRunListener,
                             Apptimize.OnTestRunListener testRunListener,
                             Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                             List<Apptimize.OnExperimentsProcessedListener> exclusiveListeners,
                             CustomAttributes customAttributes,
                             String appName,
                             String appKey,
                             String customerUserId,
                             Map<String, Object> userAttributes,
                             Map<String, Object> userProperties,
                             SdkEnvironment sdkEnvironment,
                             SdkEnvironment fallbackSdkEnvironment,
                             Loadable loadable,
                             SyncScheduler syncScheduler,
                             Context context,
                             AppContext appContext,
                             RemoteConfig remoteConfig,
                             boolean isVerbose,
                             boolean isTrackingEnabled) {
        sessionState = appContext.getSessionState();
        this.store = experimentStore;
        this.eventTracker = eventTracker;
        this.experimentSource = experimentSource;
        this.metricsStore = metricsStore;
        this.attributeStore = attributeStore;
        this.featureFlagStore = featureFlagStore;
        this.groupRegistry = groupRegistry;
        this.participationTracker = participationTracker;
        this.customAttributes = customAttributes;
        this.appKey = appKey;
        this.customerUserId = customerUserId;
        this.syncScheduler = syncScheduler;
        this.context = context;
        this.appContext = appContext;
        this.experimentRunListener = experimentRunListener;
        // A null listener list is allowed and simply leaves processedListeners empty.
        if (exclusiveListeners != null) {
            this.processedListeners.addAll(exclusiveListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.verbose = isVerbose;
        this.remoteConfig = remoteConfig;
        this.trackExternally = isTrackingEnabled;
        // runExperimentAsync uses this executor. It is backed by the shared task pool rather than
        // a thread owned by this manager.
        taskExecutor = new TaskExecutor(ThreadPools.taskPool);
        loadReflectionMethods();
        try {
            // The builder binds a name to a method looked up by reflection that takes an Integer.
            // handleSyncRequest later uses it to hop onto the worker thread. If the lookup fails,
            // the error is logged and construction continues.
            eventLogger = new EventLoggerBuilder(this)
                    .bind(STRINGS[45], EventLoggerBuilder.findMethod(ExperimentManager.class, "", Integer.class))
                    .build(appContext.getWorker());
        } catch (NoSuchMethodException e) {
            Logger.errorThrowable(TAG, STRINGS[44], e);
        }

        // The group registry is given an adapter that points back to this manager. createSnapshot
        // is called after this, when the ConfigSyncManager is built.
        groupRegistry.setDataSource(new DataSourceAdapter(this));

        // Three sources, in this order: remote config, the group registry's fetcher, then the
        // supplied loadable. The raw List is handed to the ConfigSyncManager as-is.
        List dataSources = new ArrayList<>();
        dataSources.add(new RemoteConfigSource(remoteConfig));
        dataSources.add(groupRegistry.getFetcher());
        dataSources.add(loadable);
        enrollmentManager = new ConfigSyncManager(experimentStore,
                sdkEnvironment,
                fallbackSdkEnvironment,
                dataSources,
                this,
                remoteConfig,
                featureFlagStore,
                appKey,
                customerUserId,
                appName,
                appContext,
                groupRegistry.createSnapshot());
        this.syncScheduler.attach(this);
        enrollmentManager.addStateListener(new StateListener(this));
        // If nothing has been stored yet, load returns null and the active set starts empty.
        // Otherwise the stored active ids are reused.
        ExperimentState currentHolder = experimentStore.load();
        if (currentHolder != null) {
            this.activeTestIds = currentHolder.getActiveTestIds();
            Logger.debug(TAG, STRINGS[46] + activeTestIds.toString());
        } else {
            this.activeTestIds = new HashSet<>();
        }
        // The first refresh applies the constructor's user attributes and properties. It uses a
        // NoOpTask as the completion callback.
        refreshExperiments(userAttributes, userProperties);
    }

    /**
     * Posts an unenrollment with the CUSTOMER_USER_ID_CHANGED reason for every test enrolled in
     * the given snapshot. setCustomerUserId calls it before the id changes, so the listener sees
     * the old user's tests. A null snapshot posts nothing.
     */
    private void notifyUnenrolledForUserChange(EnrollmentSnapshot oldState) {
        if (oldState == null) {
            return;
        }
        for (TestDefinition oldTest : oldState.getExperimentsByIds(oldState.getEnrolledIds())) {
            notifyUnenrolled(oldTest, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * The diff between the two snapshots is done by EnrollmentSnapshot.dispatchUnenrollments,
     * which reports through an UnenrollmentCallback on this manager. setCustomerUserId passes null
     * as the previous state.
     */
    void notifyChanges(EnrollmentSnapshot prevState, EnrollmentSnapshot currentState) {
        EnrollmentSnapshot.dispatchUnenrollments(prevState, currentState, new UnenrollmentCallback(this));
    }

    private synchronized void refreshExperiments(Map<String, Object> prevAttributes,
                                                 Map<String, Object> prevProperties) {
        refreshExperimentsWithCallback(prevAttributes, prevProperties, new NoOpTask(this));
    }

    /**
     * Applies the given attributes, then asks the ConfigSyncManager to re-evaluate. The completion
     * task carries whether any attribute changed, the same TestResults instance and the caller's
     * callback.
     */
    private synchronized void refreshExperimentsWithCallback(Map<String, Object> prevAttributes,
                                                             Map<String, Object> prevProperties,
                                                             SdkTask callback) {
        boolean hasChanges = attributeStore.setAttributes(AttributeType.USER, prevAttributes);
        // The non-short-circuit |= makes sure the properties are applied even when the user
        // attributes already changed. For example, false from the first call and true from the
        // second gives hasChanges true.
        hasChanges |= attributeStore.setAttributes(AttributeType.PROPERTIES, prevProperties);

        // The results are read once, so the refresh and the completion task see the same instance.
        TestResults results = metricsStore.getResults();
        enrollmentManager.refresh(results, activeTestIds, buildSnapshot(),
                new ApplyResultsTask(this, hasChanges, results, callback));
    }

    /**
     * Records participation for the current snapshot. It then records enrollments with per-test
     * counters only when attributes changed. It forces an immediate sync when the results carry a
     * newer sequence than the store, or when events are waiting.
     */
    synchronized void persistAndSync(boolean attributesChanged, TestResults results) {
        Logger.debug(TAG, STRINGS[73]);
        EnrollmentSnapshot state = getEnrollmentSnapshot();

        if (state != null) {
            participationTracker.onEvent(state);
        }

        if (attributesChanged) {
            // One Counters per enrolled test. getCounters uses -1 for cycle and phase when the
            // test cannot be found in the current spec.
            List<Counters> eventCounters = new LinkedList<>();
            for (Long enrolledTestId : getEnrolledTestIds()) {
                eventCounters.add(getCounters(enrolledTestId));
            }
            eventTracker.recordEnrollments(getEnrolledTestIds(), eventCounters);
        }

        // For example, results with sequence 5 against a stored sequence of 4 trigger syncNow even
        // if no events are pending.
        if (results.getSequence() > metricsStore.getSequence() || eventTracker.hasPending()) {
            syncScheduler.syncNow();
        }
    }

    synchronized void runExperiment(ExperimentSpec spec, String urlHash,
                                    String etag, boolean force) {
        if (stopped) {
            return;
        }
        // The last argument is a null callback, unlike runExperimentWithCallback.
        enrollmentManager.runExperiment(spec, urlHash, etag, force, metricsStore.getResults(),
                activeTestIds, buildSnapshot(), null);
    }

    /**
     * Not synchronized and not checked against `stopped`. The FetchConfigTask runs later on the
     * task executor.
     */
    void runExperimentAsync(ExperimentSpec spec, String urlHash, String etag,
                            boolean force) {
        taskExecutor.enqueue(new FetchConfigTask(this, spec, urlHash, etag, force));
    }

    public synchronized void runExperimentWithCallback(ExperimentSpec spec, String urlHash,
                                                       String etag, SdkTask callback) {
        if (stopped) {
            return;
        }
        enrollmentManager.runExperimentWithCallback(spec, urlHash, etag,
                metricsStore.getResults(), activeTestIds, buildSnapshot(), callback);
    }

    public synchronized void activateExperiment(ExperimentSpec spec) {
        if (stopped) {
            return;
        }
        enrollmentManager.activate(spec);
    }

    public synchronized void fetchExperiments() {
        if (stopped) {
            return;
        }
        enrollmentManager.fetch();
    }

    /**
     * Runs when a processing pass completes. It clears the dedupe set, records snapshot
     * enrollments, stores the new results, reapplies custom attributes, schedules a sync and a
     * deferred refresh, and finally tells the processed listeners.
     */
    synchronized void handleExperimentsReady(boolean localActive, TestResults results) {
        pendingTestIds.clear();

        List<Counters> eventCounters = new LinkedList<>();
        for (Long enrolledTestId : getEnrolledTestIds()) {
            eventCounters.add(getCounters(enrolledTestId));
        }
        // A locally active configuration is recorded with snapshot id -1. Otherwise the id comes
        // from the current state's metadata, so that state must be present in that case.
        if (localActive) {
            eventTracker.recordSnapshotEnrollments(-1, getEnrolledTestIds(), eventCounters);
        } else {
            int snapshotId = getCurrentState().getMetadata().getSnapshotId();
            eventTracker.recordSnapshotEnrollments(snapshotId, getEnrolledTestIds(), eventCounters);
        }

        participationTracker.onEvent(getEnrollmentSnapshot());

        // The active and ended records replace what the metrics store holds before the custom
        // attributes are read.
        metricsStore.setResults(results.getActiveRecords(), results.getEndedRecords());

        Map<String, Object> customValues;
        // A RuntimeException from the custom attribute provider is logged and replaced with an
        // empty map, so processing still finishes.
        try {
            customValues = customAttributes.getAttributes();
        } catch (RuntimeException e) {
            Logger.warningThrowable(TAG, STRINGS[42], e);
            customValues = new HashMap<>();
        }
        // Enrollments are recorded a second time only when the custom attributes actually changed.
        // The counters list built above is reused.
        if (attributeStore.setAttributes(AttributeType.CUSTOM, customValues)) {
            eventTracker.recordEnrollments(getEnrolledTestIds(), eventCounters);
        }
        syncScheduler.schedule();
        scheduleRefresh();
        notifyExperimentsProcessed();
    }

    /**
     * Hands a DeferredNotifierHost to the refresh pool instead of doing the work on the calling
     * thread.
     */
    final synchronized void scheduleRefresh() {
        ThreadPools.refreshPool.submit(new DeferredNotifierHost(this));
    }

    /**
     * The cache reset and the listener copy happen together under the lock. The posted
     * NotifyProcessedTask then iterates a list that later add or remove calls cannot change.
     */
    final void notifyExperimentsProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> snapshot;
        synchronized (this) {
            Logger.verbose(TAG, STRINGS[0]);
            testInfoCache = null;
            snapshot = new LinkedList<>(processedListeners);
        }
        ApptimizeUtils.post(new NotifyProcessedTask(this, snapshot));
    }

    /**
     * The listener reference is read under the lock. The test info is built only when a listener
     * is set, so nothing is computed when no one is listening.
     */
    void notifyUnenrolled(TestDefinition oldTest,
                                  Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener;
        synchronized (this) {
            Logger.verbose(TAG, STRINGS[43]);
            testInfoCache = null;
            enrollmentChangedListener = enrollmentListener;
        }
        if (enrollmentChangedListener != null) {
            ApptimizeTestInfo testInfo = toTestInfo(oldTest);
            ApptimizeUtils.post(new NotifyUnenrolledTask(this, enrollmentChangedListener, testInfo, reason));
        }
    }

    /**
     * Mirrors notifyUnenrolled. It resets the cache, reads the listener under the lock, and posts
     * a NotifyEnrolledTask only when a listener is set.
     */
    void notifyEnrolled(TestDefinition newTest) {
        Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener;
        synchronized (this) {
            Logger.verbose(TAG, STRINGS[27]);
            testInfoCache = null;
            enrollmentChangedListener = enrollmentListener;
        }
        if (enrollmentChangedListener != null) {
            ApptimizeTestInfo testInfo = toTestInfo(newTest);
            ApptimizeUtils.post(new NotifyEnrolledTask(this, enrollmentChangedListener, testInfo));
        }
    }

    /**
     * All inputs are read under the monitor, so they form one consistent view. The snapshot id
     * defaults to 0 when no experiment state is loaded yet.
     */
    final synchronized TargetingSnapshot buildSnapshot() {
        int snapshotId = 0;
        if (getCurrentState() != null) {
            snapshotId = getCurrentState().getMetadata().getSnapshotId();
        }
        return new TargetingSnapshot(customAttributes,
                getUserAttributes(),
                getUserProperties(),
                getFeatureFlags(),
                getVariantList(),
                getGroups(),
                remoteConfig.getConfig(),
                snapshotId);
    }

    /**
     * Each change to the active set triggers a refresh with empty attribute maps and then persists
     * the set through updateActiveTests.
     */
    public synchronized void addActiveTest(Long testId) {
        if(stopped) {
            return;
        }
        activeTestIds.add(testId);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        updateActiveTests();
    }

    /**
     * Same sequence as addActiveTest. Removing an id that is not present still triggers a refresh
     * and a save.
     */
    public synchronized void removeActiveTest(Long testId) {
        if(stopped) {
            return;
        }
        activeTestIds.remove(testId);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        updateActiveTests();
    }

    /**
     * Empties the active set, refreshes, and persists the empty set.
     */
    public synchronized void clearActiveTests() {
        if(stopped) {
            return;
        }
        activeTestIds.clear();
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        updateActiveTests();
    }

    /**
     * Adds a task to the experiment listener list.
     *
     * @param task Task to add.
     */
    public synchronized void addExperimentListener(Task task) {
        experimentListeners.add(task);
    }

    /**
     * Adds a listener that is told about test and tracking events.
     *
     * @param trackingListener Listener to run on events.
     */
    public synchronized void addTrackingListener(TrackingListener trackingListener) {
        trackingListeners.add(trackingListener);
    }

    /**
     * Replaces the stored state's test ids with the in-memory active set. When nothing is stored,
     * it logs a warning and saves nothing, so active-test changes made before the first stored
     * state are kept only in memory.
     */
    public synchronized void updateActiveTests() {
        if (stopped) {
            return;
        }
        ExperimentState userState = store.load();
        if (userState == null) {
            Logger.warning(TAG, STRINGS[18]);
            return;
        }
        ExperimentState updatedState = userState.withTestIds(activeTestIds);
        store.save(updatedState);
    }

    /**
     * Does the same load, replace and save as updateActiveTests, logging a different message when
     * nothing is stored.
     */
    public synchronized void applyUserState() {
        if (stopped) {
            return;
        }
        ExperimentState userState = store.load();
        if (userState == null) {
            Logger.warning(TAG, STRINGS[47]);
            return;
        }
        ExperimentState updatedState = userState.withTestIds(activeTestIds);
        store.save(updatedState);
    }

    /**
     * Returns null when no state has been stored yet.
     */
    public synchronized Long getLastSessionId() {
        ExperimentState userState = store.load();
        if (userState != null) {
            return userState.getSessionId();
        }
        return null;
    }

    /**
     * Counts are added exactly as given. For example, +2, then -1, then -1 brings the total back
     * to 0, and only at 0 is the paused fetch resumed.
     */
    void handleSyncRequest(Integer requestCount) {
        Logger.verbose(TAG, STRINGS[50] + requestCount);
        // Calls from other threads are dispatched onto the worker.
        if (!appContext.getWorker().isCurrentThread()) {
            // The early return makes the count get applied once, on the worker, when the
            // dispatched call comes back in.
            eventLogger.dispatch(STRINGS[48], requestCount);
            return;
        }
        pendingRequests += requestCount;
        Logger.verbose(TAG, STRINGS[49] + pendingRequests);
        if (pendingRequests == 0) {
            // The monitor is taken only around resumeFetch. pendingRequests itself is protected by
            // being touched only on the worker thread.
            synchronized (this) {
                enrollmentManager.resumeFetch();
            }
        }
    }

    /**
     * Registers a ForegroundListener tied to this manager on the given dispatcher.
     */
    public void addCallback(Dispatchable activities) {
        activities.addListener(new ForegroundListener(this));
    }

    /**
     * Not synchronized. It only checks `stopped` and then delegates to the event tracker.
     */
    public void removeEvents(List<JsonValueMap> sessions) {
        if (stopped) {
            return;
        }
        eventTracker.removeSessions(sessions);
    }

    public void addEvents(List<JsonValueMap> sessions) {
        if (stopped) {
            return;
        }
        eventTracker.addSessions(sessions);
    }

    /**
     * Looks up a variable by name in the current enrollment snapshot and reports the
     * owning test to the tracking listeners.
     */
    public Binding getVariable(String key) {
        if (stopped) {
            return null;
        }

        // The test id is captured inside the lock. The finally block reports it to the tracking
        // listeners after the lock is released, on every return path, whenever the key maps to a
        // test id, even if no binding is found.
        Long testEnrollment = null;
        try {
            synchronized (this) {
                EnrollmentSnapshot state = getEnrollmentSnapshot();
                if (state != null) {
                    testEnrollment = state.getExperimentIds().get(key);
                    // Bindings from experimentsByName win over variantsByName. Code-block bindings
                    // and other variant bindings only differ in the debug message logged.
                    Binding variable = state.getExperimentsByName().get(key);
                    if (variable != null) {
                        return variable;
                    }
                    variable = state.getVariantsByName().get(key);
                    if (variable != null) {
                        if (variable instanceof CodeBlockBinding) {
                            Logger.debug(TAG, STRINGS[57] + BuildFlags.formatKey(key) + STRINGS[58]);
                        } else {
                            Logger.debug(TAG, STRINGS[56] + BuildFlags.formatKey(key) + STRINGS[55]);
                        }
                        return variable;
                    }
                    return null;
                }
                return null;
            }
        } finally {
            if (testEnrollment != null) {
                notifyTestEvent(testEnrollment);
            }
        }
    }

    /**
     * If a listener throws, the loop stops and the exception reaches the caller. In getVariable,
     * that happens from the finally block.
     */
    private void notifyTestEvent(long testId) {
        for (TrackingListener trackingListener : trackingListeners) {
            trackingListener.onTestEvent(testId);
        }
    }

    private void notifyTrackingEvent(String eventName, EventType eventType,
                                     Map<String, Object> properties) {
        for (TrackingListener trackingListener : trackingListeners) {
            trackingListener.onTrackingEvent(eventName, eventType, properties);
        }
    }

    /**
     * Resolves the test from the config metadata, which must be an ExperimentSpec, and reads both
     * listeners under the lock. External integrations are told only on a new enrollment. The
     * method returns without posting anything when there is no snapshot or the test is not found.
     */
    private void notifyRunListeners(Long testId, boolean isNewEnrollment) {
        Apptimize.OnExperimentRunListener experimentListener;
        Apptimize.OnTestRunListener runListener;
        TestDefinition runningTest;
        synchronized (this) {
            EnrollmentSnapshot state = getEnrollmentSnapshot();
            if (state == null) {
                return;
            }
            experimentListener = experimentRunListener;
            runListener = testRunListener;
            ExperimentBase rule = state.getConfig().getMetadata();
            runningTest = null;
            if (rule instanceof ExperimentSpec) {
                ExperimentSpec spec = (ExperimentSpec) rule;
                runningTest = spec.findTestDefinition(testId);
                if (isNewEnrollment) {
                    notifyExternalTestEnrolled(runningTest);
                }
            }
        }
        if (runningTest == null) {
            return;
        }
        // Both listener states are written to the console log before anything is posted.
        ConsoleLog.print(STRINGS[40] + isNewEnrollment + STRINGS[39] +
                (experimentListener != null ? STRINGS[41] : STRINGS[38]) + " " +
                runningTest.getTestId() + "" + runningTest.getName() + "" + runningTest.getVariantName());

        if (experimentListener != null) {
            ApptimizeUtils.post(new NotifyRunTask(this, experimentListener, runningTest, isNewEnrollment));
        }

        if (runListener != null) {
            ApptimizeTestInfo testInfo = toTestInfo(runningTest);
            ApptimizeUtils.post(new NotifyTestRunTask(this, runListener, testInfo, isNewEnrollment));
        }
    }

    /**
     * Re-evaluates the test behind a variable. Run listeners are notified on every call, while
     * counters, participation attributes and sync scheduling happen only the first time the test
     * appears in the current pass.
     */
    public synchronized void refreshTest(String variableName) {
        if (stopped) {
            return;
        }
        Logger.verbose(TAG, STRINGS[76]);
        testInfoCache = null;
        EnrollmentSnapshot state = getEnrollmentSnapshot();
        if (state == null) {
            return;
        }
        Long testId = state.getExperimentIds().get(variableName);
        if (testId == null) {
            return;
        }
        TestDefinition updatedTest = findTest(testId);
        if (updatedTest == null) {
            return;
        }
        if (state.getExperimentsByName().containsKey(variableName)) {
            // tryRecord's result is passed on as the isNewEnrollment flag, so only the first
            // recording for this phase counts as new.
            boolean isUpdated = participationTracker.tryRecord(testId, updatedTest.getPhase());
            notifyRunListeners(testId, isUpdated);
            // The dedupe comes after the listeners are notified, so a repeated call still fires
            // run callbacks with isNewEnrollment taken from tryRecord.
            if (!pendingTestIds.add(testId)) {
                return;
            }
            if (ConsoleLog.output != null) {
                ConsoleLog.print(STRINGS[77] + testId
                        + "" + updatedTest.getName() + "" + updatedTest.getVariantName());
            }
            metricsStore.markTestEnrolled(testId);
            eventTracker.recordCounters(getCounters(testId));
            persistTestEnrollment(testId);
            syncScheduler.schedule();
        }
    }

    /**
     * Prefers the ConfigSyncManager's current state and falls back to the enrollment snapshot's
     * config. It returns null when neither holds an ExperimentSpec, or when the spec has no
     * definition for the id.
     */
    private TestDefinition findTest(long testId) {
        ExperimentState holder = enrollmentManager.getCurrentState();
        if (holder == null) {
            holder = getEnrollmentSnapshot().getConfig();
            if (holder == null) {
                return null;
            }
        }
        ExperimentBase rule = holder.getMetadata();
        if (!(rule instanceof ExperimentSpec)) {
            return null;
        }
        ExperimentSpec rootRule = (ExperimentSpec) rule;
        return rootRule.findTestDefinition(testId);
    }

    /**
     * For an unknown test, cycle and phase are -1, so the recorded counters still carry the id.
     */
    Counters getCounters(long testId) {
        TestDefinition matchingTest = findTest(testId);
        if (matchingTest == null) {
            return new Counters(testId, -1L, -1L);
        }
        return new Counters(matchingTest.getTestId(), matchingTest.getCycle(), matchingTest.getPhase());
    }

    /**
     * Writes the test's phase under two participation keys: test id with cycle, and variant id
     * with cycle. A phase of -1 writes nothing, and both keys are rewritten when either one is
     * missing.
     */
    private void persistTestEnrollment(long enrolledTestId) {
        TestDefinition matchedTest = findTest(enrolledTestId);
        if (matchedTest == null) return;
        if (matchedTest.getPhase() != -1) {
            String variantKey = "" + enrolledTestId
                    + "" + matchedTest.getCycle();
            String codeVariantKey = "" + matchedTest.getVariantId()
                    + "" + matchedTest.getCycle();

            if (attributeStore.getAttribute(AttributeType.PARTICIPATION, variantKey) == null ||
                    attributeStore.getAttribute(AttributeType.PARTICIPATION, codeVariantKey) == null) {
                Logger.info(TAG, STRINGS[54] + variantKey
                        + STRINGS[53] + codeVariantKey
                        + STRINGS[51] + String.valueOf(matchedTest.getPhase()));
                // These writes go through setAttributes with the PARTICIPATION type, which skips
                // dispatchStateChange, so recording participation does not start a refresh.
                setAttribute(AttributeType.PARTICIPATION, variantKey, Integer.valueOf(matchedTest.getPhase()));
                setAttribute(AttributeType.PARTICIPATION, codeVariantKey, Integer.valueOf(matchedTest.getPhase()));
            } else {
                Logger.info(TAG, STRINGS[52]);
            }
        }
    }


    /**
     * When stopped, it logs and returns without notifying tracking listeners. Otherwise the
     * finally block always notifies them of the test id, including when the first block finds a
     * duplicate and returns.
     */
    public void enrollTest(long testId) {
        if (stopped) {
            HostLogger.log(STRINGS[69] + testId);
            return;
        }

        HostLogger.log(STRINGS[71] + testId);
        synchronized (this) {
            // A duplicate within the current pass only re-fires run listeners, as not new, and
            // only when the test is enrolled. The lock is released between this check and the
            // recording below.
            if (!pendingTestIds.add(testId)) {
                HostLogger.logWithArg(STRINGS[72], testId);
                if (getEnrolledTestIds().contains(testId)) {
                    HostLogger.logWithArg(STRINGS[70], testId);
                    notifyRunListeners(testId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                // The metrics store is marked for every first call. Counters, participation and
                // run listeners apply only when the test is among the enrolled ids.
                metricsStore.markTestEnrolled(testId);
                if (getEnrolledTestIds().contains(testId)) {
                    HostLogger.logWithArg(STRINGS[68], testId);
                    eventTracker.recordCounters(getCounters(testId));
                    TestDefinition updatedDefinition = findTest(testId);
                    boolean hasParticipated = false;
                    if (updatedDefinition != null) {
                        hasParticipated =
                                participationTracker.tryRecord(testId, updatedDefinition.getPhase());
                    }
                    notifyRunListeners(testId, hasParticipated);
                    persistTestEnrollment(testId);
                }
                // A sync is scheduled even when the test turns out not to be enrolled.
                syncScheduler.schedule();
            }
        } finally {
            notifyTestEvent(testId);
        }
    }

    /**
     * Adds to the running metric value. Tracking listeners are called while the monitor is held.
     */
    public void recordMetric(String metricName, double value) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            metricsStore.addValue(metricName, value);
            HashMap<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[1], value);
            eventTracker.track(metricName, EventType.CUSTOM, properties);
            notifyTrackingEvent(metricName, EventType.CUSTOM, properties);
            syncScheduler.schedule();
        }
    }

    /**
     * Counts the event as an increment of 1.0 and tracks it with an empty property map.
     */
    public void recordEvent(String eventName) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            metricsStore.addValue(eventName, 1.0);
            HashMap<String, Object> properties = new HashMap<>();
            eventTracker.track(eventName, EventType.CUSTOM, properties);
            notifyTrackingEvent(eventName, EventType.CUSTOM, properties);
            syncScheduler.schedule();
        }
    }

    /**
     * The console line is printed before the null check, so a null name is logged and then
     * rejected with a NullPointerException before any listener or store sees it.
     */
    public void trackEvent(String eventName, EventType type, Map<String, Object> properties) {
        if (stopped) {
            return;
        }
        if (ConsoleLog.output != null) {
            ConsoleLog.print(
                    STRINGS[63] + type
                            + STRINGS[60] + (eventName != null ? eventName : STRINGS[62]) + "");
        }
        if (eventName == null) throw new NullPointerException(STRINGS[61]);

        // Tracking listeners run before the lock is taken. They see the event even if the metrics
        // update below throws.
        notifyTrackingEvent(eventName, type, properties);

        synchronized (this) {
            // INTERNAL and SESSION events are tracked but not counted. Other types are counted
            // under their type's V3 prefix joined to the name from buildEventName.
            if (type != EventType.INTERNAL && type != EventType.SESSION) {
                metricsStore.addValue(type.getV3Prefix() + buildEventName(eventName, type, properties), 1.0D);
            }
            eventTracker.track(eventName, type, properties);
            syncScheduler.schedule();
        }
    }

    /**
     * For types other than SCREEN and INTERACTION, the name passes through unchanged. For those
     * two types, the name is ignored and the result is built only from property values, with a
     * separator added only when something comes before it. Those two types therefore need a
     * non-null properties map.
     */
    private static String buildEventName(String eventName, EventType type,
                                         Map<String, Object> properties) {
        String digestInput = eventName;
        if (type == EventType.SCREEN || type == EventType.INTERACTION) {
            digestInput = "";
            if (properties.containsKey(STRINGS[6])) {
                digestInput += properties.get(STRINGS[2]);
            }
            if (STRINGS[16].equals(properties.get(STRINGS[13]))) {
                if (properties.containsKey(STRINGS[7])) {
                    if (digestInput.length() > 0) {
                        digestInput += STRINGS[3];
                    }
                    digestInput += properties.get(STRINGS[10]);
                }
            } else if (STRINGS[5].equals(properties.get(STRINGS[17]))) {
                if (properties.containsKey(STRINGS[14])) {
                    if (digestInput.length() > 0) {
                        digestInput += STRINGS[15];
                    }
                    digestInput += properties.get(STRINGS[11]);
                }
            }
            if (properties.containsKey(STRINGS[4])) {
                if (digestInput.length() > 0) {
                    digestInput += STRINGS[12] + properties.get(STRINGS[8]) + "";
                } else {
                    digestInput += properties.get(STRINGS[9]);
                }
            }
        }
        return digestInput;
    }

    /**
     * Only reaches the event tracker and the scheduler. No metric is updated and no tracking
     * listener is told.
     */
    public void trackEventWithProperties(String eventName, Map<String, Object> properties) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            eventTracker.trackWithProperties(eventName, properties);
            syncScheduler.schedule();
        }
    }

    /**
     * Listeners are told before the lock is taken, then the event is counted as 1.0 and tracked.
     */
    public void trackSimpleEvent(String eventName) {
        if (stopped) {
            return;
        }
        HashMap<String, Object> properties = new HashMap<>();
        notifyTrackingEvent(eventName, EventType.CUSTOM, properties);
        synchronized (this) {
            metricsStore.addValue(eventName, 1.0);
            eventTracker.track(eventName, EventType.CUSTOM, properties);
            syncScheduler.schedule();
        }
    }

    /**
     * Unlike recordMetric, setValue replaces the stored value instead of adding to it.
     */
    public void recordMetricValue(String metricName, double value) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            metricsStore.setValue(metricName, value);
            HashMap<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[59], value);
            eventTracker.track(metricName, EventType.CUSTOM, properties);
            notifyTrackingEvent(metricName, EventType.CUSTOM, properties);
            syncScheduler.schedule();
        }
    }

    /**
     * Everything needed for the upload is captured under the lock. The network post runs outside
     * it, so other calls are not blocked during I/O.
     */
    public void sendPendingEvents() {
        if (stopped) {
            return;
        }
        ExperimentState stateToSend;
        TestResults results;
        Map<String, Object> userAttributes;
        Map<String, Object> userProperties;
        long nextEventId;
        List attemptedEvents;
        List pendingEvents;
        synchronized (this) {
            stateToSend = enrollmentManager.getCurrentState();
            if (stateToSend == null) {
                Logger.info(TAG, STRINGS[74]);
                return;
            }

            results = metricsStore.getResults();
            userAttributes = attributeStore.getAttributes();
            userProperties = attributeStore.getUserProperties();
            nextEventId = metricsStore.getSequence();
            attemptedEvents = eventTracker.getPendingEvents();
            pendingEvents = stateToSend.getMetadata().getEntries();
            // With no entries in the metadata there is nothing to send, so nothing is posted and
            // nothing is marked sent.
            if (pendingEvents == null || pendingEvents.size() == 0) {
                Logger.info(TAG, STRINGS[75]);
                return;
            }
        }

        HttpURLConnection response = syncScheduler.post(pendingEvents, stateToSend, results,
                userAttributes, userProperties, nextEventId, attemptedEvents, getEnrollmentSnapshot());

        // only if the post succeeded do we update the sent metrics data
        if (response != null) {
            // Exactly the results and events captured before the post are marked sent, so anything
            // recorded during the upload stays pending.
            metricsStore.markSent(results);
            eventTracker.markSent(attemptedEvents, response);
        }
    }

    /**
     * The flag is set before the components are stopped, so concurrent entry points that check it
     * start returning early.
     */
    public synchronized void shutdown() {
        stopped = true;
        eventTracker.stop();
        metricsStore.stop();
        syncScheduler.stop();
    }

    /**
     * Synchronized getter for the test summaries of the current enrollment snapshot.
     *
     * @return List of test summaries, empty when stopped or nothing is loaded
     */
    public synchronized List<PayloadBundle> getTestList() {
        if (stopped) {
            return new ArrayList<>();
        }
        EnrollmentSnapshot state = enrollmentManager.getEnrollmentSnapshot();
        if (state == null) {
            return new ArrayList<>();
        }
        // Returned as supplied by the snapshot, unlike the empty lists above, which are new each
        // time.
        return state.getPendingActions();
    }

    public synchronized ExperimentState getCurrentState() {
        return enrollmentManager.getCurrentState();
    }

    public synchronized void setUserAttributes(Map<String, Object> attributes) {
        setAttributes(AttributeType.USER, attributes);
    }

    public synchronized Object getAttribute(AttributeType type, String key) {
        return attributeStore.getAttribute(type, key);
    }

    /**
     * The single key and value are wrapped in an AttributeSetter and go through the same path as a
     * full map.
     */
    public synchronized void setAttribute(AttributeType type, String key, Object value) {
        setAttributes(type, new AttributeSetter(this, key, value));
    }

    /**
     * A change of any type except PARTICIPATION starts a refresh through dispatchStateChange. No
     * change means no refresh.
     */
    public synchronized void setAttributes(AttributeType type, Map<String, Object> value) {
        if (stopped) {
            return;
        }
        boolean attributesChanged = attributeStore.setAttributes(type, value);
        if (attributesChanged && type != AttributeType.PARTICIPATION) {
            dispatchStateChange(STRINGS[26]);
        }
    }

    public synchronized void syncAttribute(AttributeType type) {
        syncAttributes(Arrays.asList(type));
    }

    /**
     * Each type is reset before one refresh is dispatched, whether or not the resets changed
     * anything.
     */
    public synchronized void syncAttributes(List<AttributeType> types) {
        if (stopped) {
            return;
        }
        for (AttributeType type : types) {
            attributeStore.reset(type);
        }
        dispatchStateChange(STRINGS[25]);
    }

    /**
     * The refresh applies no new attributes. It only re-evaluates with current state, and a
     * DebugLoggingTask carries the reason through to completion.
     */
    private synchronized void dispatchStateChange(String stateReason) {
        ExperimentState currentState = enrollmentManager.getCurrentState();
        if (currentState == null ||
                !(currentState.getMetadata() instanceof ExperimentSpec)) {
            // If we have no experiments in the rule state, there is no need to dispatch an update
            return;
        }
        refreshExperimentsWithCallback(Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                new DebugLoggingTask(this, stateReason));
    }

    /**
     * A missing class leaves both methods null and is only a debug message. A missing method is
     * logged as an error, and if it was the second lookup, the first method stays set but is never
     * used because both are required.
     */
    private synchronized void loadReflectionMethods() {
        try {
            Class<?> integrationClass = Class.forName(STRINGS[19]);
            setVariantsMethod = integrationClass.getDeclaredMethod(STRINGS[23], String.class, Map.class);
            setEnrolledNamesMethod = integrationClass.getDeclaredMethod(STRINGS[22], String.class, String[].class);
            Logger.debug(TAG, STRINGS[21]);
        } catch (ClassNotFoundException e) {
            Logger.debug(TAG, STRINGS[24]);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[20]);
        }
    }

    public synchronized void notifyExternalTestEnrolled(TestDefinition test) {
        // Needs both reflected methods and tracking to be enabled on construction.
        if (setVariantsMethod == null || setEnrolledNamesMethod == null || !trackExternally) {
            return;
        }
        String integrationName = STRINGS[33];
        try {
            String testName = test.getName();
            String variantName = test.getVariantName();

            Map<String, String> variant = new HashMap<>();
            variant.put(STRINGS[30], test.getName());
            variant.put(STRINGS[31], test.getVariantName());
            variant.put(STRINGS[32],
                    testName + "" + variantName);
            // Both methods are invoked as static methods, with a null receiver, under a fixed
            // integration name.
            setVariantsMethod.invoke(null, integrationName, variant);

            // Reads the cached test infos and passes on only the tests the user has participated
            // in.
            Map<String, ApptimizeTestInfo> testInfos = getTestInfos();
            ArrayList<String> experiments = new ArrayList<String>();
            for (String testKey : testInfos.keySet()) {
                ApptimizeTestInfo testInfo = testInfos.get(testKey);
                if (testInfo.userHasParticipated()) {
                    experiments.add(testInfo.getTestName() + ""
                            + testInfo.getEnrolledVariantName());
                }
            }
            setEnrolledNamesMethod.invoke(null, integrationName,
                    experiments.toArray(new String[experiments.size()]));
        } catch (IllegalAccessException e) {
            Logger.error(TAG, STRINGS[28]);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, STRINGS[29]);
        }
    }

    /**
     * The start date is converted from epoch milliseconds when present. The enrollment date comes
     * from the participation tracker's recorded times. The count is the Integer stored under the
     * test-id and cycle participation key, or 0 when that key is unset.
     */
    private ApptimizeTestInfo toTestInfo(TestDefinition test) {
        Long testId = test.getTestId();

        Date startDate = null;
        if (test.getStartTime() != null) {
            startDate = new Date(test.getStartTime().longValue());
        }
        Map<Long, Long> experimentEnrollments = participationTracker.getEnrollmentTimes();

        Date enrollmentDate = null;
        if (experimentEnrollments.containsKey(testId)) {
            enrollmentDate = new Date(experimentEnrollments.get(testId).longValue());
        }

        String key = "" + testId
                + "" + test.getCycle();
        Integer eventCount = (Integer) attributeStore.getAttribute(AttributeType.PARTICIPATION, key);

        if (eventCount == null) {
            eventCount = 0;
        }

        return new ApptimizeTestInfo(
                test.getName(),
                test.getVariantId(),
                test.getTestType(),
                test.getVariantName(),
                testId,
                startDate,
                enrollmentDate,
                participationTracker.isRecorded(testId.longValue()),
                test.getCycle(),
                test.getPhase(),
                eventCount,
                getCustomerUserId(),
                getAppKey());
    }

    /**
     * Only a successful build is cached. The empty maps returned when no ExperimentSpec is loaded
     * are rebuilt on each call. Results are keyed by test name, so two enrolled tests with the
     * same name keep only the later one.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        if (testInfoCache != null) {
            Logger.verbose(TAG, STRINGS[64]);
            return testInfoCache;
        }
        Map<String, ApptimizeTestInfo> rv = new HashMap<>();
        ExperimentState userState = enrollmentManager.getCurrentState();
        if (userState == null) {
            return Collections.unmodifiableMap(rv);
        }
        ExperimentBase userData = userState.getMetadata();
        if (!(userData instanceof ExperimentSpec)) {
            return Collections.unmodifiableMap(rv);
        }
        ExperimentSpec root = (ExperimentSpec) userData;
        for (Long testId : getEnrolledTestIds()) {
            TestDefinition test = root.findTestDefinition(testId);
            // An enrolled id with no definition in the spec is logged and skipped rather than
            // failing the whole map.
            if (test == null) {
                Logger.error(TAG, STRINGS[67] + testId +
                        STRINGS[66]);
                continue;
            }
            ApptimizeTestInfo testInfo = toTestInfo(test);
            rv.put(test.getName(), testInfo);
        }
        Logger.verbose(TAG, STRINGS[65]);
        testInfoCache = Collections.unmodifiableMap(rv);
        return testInfoCache;
    }

    /**
     * Covers every test definition in the spec, not just enrolled ones. It is keyed by test id and
     * rebuilt on every call, with each entry map made unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getEnrollmentData() {
        Map<Long, Map<String, Object>> rv = new HashMap<>();
        ExperimentState userState = enrollmentManager.getCurrentState();
        if (userState == null) {
            return Collections.unmodifiableMap(rv);
        }
        ExperimentBase userData = userState.getMetadata();
        if (!(userData instanceof ExperimentSpec)) {
            return Collections.unmodifiableMap(rv);
        }
        ExperimentSpec root = (ExperimentSpec) userData;
        for (TestDefinition test : root.collectTestDefinitions()) {
            Map<String, Object> testData = new HashMap<>();
            testData.put(STRINGS[37], test.getTestId());
            testData.put(STRINGS[35], test.getVariantName());
            testData.put(STRINGS[34], test.getVariantId());
            testData.put(STRINGS[36], test.getName());
            rv.put(test.getTestId(), Collections.unmodifiableMap(testData));
        }
        return Collections.unmodifiableMap(rv);
    }

    /**
     * The order is deliberate. The old user's enrollments are reported first, then the id changes
     * in the tracker and the ConfigSyncManager, user-scoped attributes are reset and refreshed,
     * and finally every current enrollment is reported against a null previous state. Nothing
     * happens when the ids compare equal.
     */
    public synchronized void setCustomerUserId(String name) {
        if (!CommonUtils.areEqual(customerUserId, name)) {
            notifyUnenrolledForUserChange(enrollmentManager.getEnrollmentSnapshot());
            customerUserId = name;
            eventTracker.setCustomerUserId(name);
            enrollmentManager.setCustomerUserId(name);
            syncAttributes(Arrays.asList(AttributeType.USER, AttributeType.USER_STATE, AttributeType.USER_HISTORY,
                    AttributeType.USER_TARGETING, AttributeType.USER_CACHE));
            notifyChanges(null, enrollmentManager.getEnrollmentSnapshot());
        }
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Listener setters take the monitor so the notify methods, which read these fields under it,
     * see the latest value.
     */
    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        this.experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        this.testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.enrollmentListener = listener;
    }

    public synchronized void addExperimentsProcessedListener(
            Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(
            Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    final synchronized Set<Long> getEnrolledTestIds() {
        return enrollmentManager.getEnrolledTestIds();
    }

    public synchronized CustomAttributes getCustomAttributes() {
        return customAttributes;
    }

    public synchronized EnrollmentSnapshot getEnrollmentSnapshot() {
        return enrollmentManager.getEnrollmentSnapshot();
    }

    /**
     * Wrapped so callers cannot change the store's map through it. Feature flags, groups and
     * variants below get the same treatment.
     */
    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(attributeStore.getUserAttributes());
    }

    public synchronized Map<String, Object> getUserProperties() {
        return attributeStore.getUserProperties();
    }

    public synchronized Map<String, Object> getAttributesByType(EntryFilter attributeScope) {
        return attributeStore.getAttributesForScope(attributeScope);
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeType type) {
        return attributeStore.getAttributesOfType(type);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(groupRegistry.getGroupLists());
    }

    public synchronized List<Map<String, Object>> getVariantList() {
        return Collections.unmodifiableList(experimentSource.getVariants());
    }

    /**
     * Static helper that reads one attribute type from any AttributeStore, without needing a
     * manager instance.
     */
    public static Map<String, Object> readAttributes(AttributeStore accessor, AttributeType type) {
        return accessor.getAttributesOfType(type);
    }

    /**
     * Filled once by the static block and read by index at the logging, property-key and
     * reflection sites throughout the class.
     */
    private static final String[] STRINGS;
    static {
        // Encoded string table; every entry is XOR-decoded with a five-value key cycle.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int offset;
                // The value depends on the character position modulo 5. For example, position 7
                // gives 7 % 5 = 2 and uses 33, while positions 0, 5 and 10 all use 100.
                switch (i % 5) {
                    case 0:
                        offset = 100;
                        break;
                    case 1:
                        offset = 42;
                        break;
                    case 2:
                        offset = 33;
                        break;
                    case 3:
                        offset = 31;
                        break;
                    default:
                        offset = 30;
                        break;
                }
                // XOR with the same value is its own inverse, so applying this step again restores
                // the input.
                chars[i] = (char) (chars[i] ^ offset);
            }
            // Interning makes equal results share one String instance.
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
    }
}
