/*
 * Keeps the enrollment snapshot that follows from the stored experiment metadata, and switches
 * between two stores: primaryStore for downloaded state and localStore for state entered through
 * activate. New metadata enters through runExperiment, which either just saves the event or runs
 * the preprocessor chain with an ApplyConfigTask. refresh reloads the stored event and runs the
 * chain with an EvaluateTask. evaluate derives bindings, instance values, payload bundles and
 * metrics, swaps the snapshot in applySnapshot, and posts the results and snapshot changes to the
 * LISTENERS thread. currentStore, snapshot and resumeCount are guarded by this object's monitor.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ConfigSyncManager implements PersistedStore
{
    static final String TAG = ConfigSyncManager.class.getSimpleName();

    private final AppContext context;
    private EventLogger eventLogger;
    private SdkEnvironment environment;
    private final ExperimentManager manager;
    private final RemoteConfig remoteConfig;
    private final FeatureFlagStore featureFlagStore;
    /**
     * The preprocessors, passed as a fresh ListNode chain to every filtered or callback chain run.
     */
    private final List<Loadable> a;
    /**
     * The store in use. Only activate and fetch replace it, and isLocalActive compares it with
     * primaryStore by identity.
     */
    ExperimentStore currentStore;
    private final ExperimentStore localStore;
    private final ExperimentStore primaryStore;
    private EnrollmentSnapshot snapshot;
    private GroupListSnapshot groupListSnapshot;
    private final String appKey;
    private String customerUserId;
    private final String appId;
    /**
     * Counts resumeFetch calls made on the worker while the local store is active. activate resets
     * it to 0.
     */
    private int resumeCount = 0;

    /**
     * Copy-on-write, so the list can be iterated without the monitor while addStateListener
     * appends to it.
     */
    List<ResultsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Log messages and event-logger keys, filled once by the static block below and read only by
     * index.
     */
    private static final String[] s;

    static {
        // Scrambled literals, decoded once when the class is loaded.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each character is XORed with one of five masks chosen by its position modulo 5, and the
        // result is interned.
        s = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            s[index] = new String(chars).intern();
        }
    }

    public ConfigSyncManager(ExperimentStore experimentStore, SdkEnvironment environment,
              SdkEnvironment localEnvironment, List<Loadable> preprocessors, ExperimentManager manager,
              RemoteConfig remoteConfig, FeatureFlagStore featureFlagStore, String appKey, String userId,
              String appId, AppContext context, GroupListSnapshot groupListSnapshot)
    {
        // currentStore and primaryStore start as the same object, so isLocalActive stays false
        // unless the local store already holds a saved state.
        this.currentStore = experimentStore;
        this.primaryStore = experimentStore;
        this.environment = environment;
        this.a = preprocessors;
        this.manager = manager;
        this.remoteConfig = remoteConfig;
        this.featureFlagStore = featureFlagStore;
        this.appKey = appKey;
        this.appId = appId;
        this.context = context;
        this.groupListSnapshot = groupListSnapshot;
        setCustomerUserId(userId);

        Logger.warning(TAG, s[10]);

        // A saved local event from an earlier run makes the local store current from the start; it
        // is reloaded before use.
        localStore = new ExperimentStore(localEnvironment, context, true);
        if (localStore.load() != null) {
            currentStore = localStore;
            localStore.reload();
        }

        // Registers three methods with the event logger, which is built on the context's worker. A
        // failed method lookup is logged as a warning.
        try {
            eventLogger = new EventLoggerBuilder(this)
                .bind(s[8], EventLoggerBuilder.findMethod(ConfigSyncManager.class, "", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                .bind(s[11], ConfigSyncManager.class.getDeclaredMethod("a"))
                .bind(s[9], ConfigSyncManager.class.getDeclaredMethod("b", Map.class))
                .build(context.getWorker());
        } catch (NoSuchMethodException ex) {
            Logger.warningThrowable(TAG, s[7], ex);
        }

        setCustomerUserId(userId);
    }

    @Override
    public synchronized long checksum()
    {
        // Computes an Adler32 checksum over the enrolled ids and the snapshot's active keys.
        // Without a snapshot both sets are empty. Every eventLogger.record call in this class
        // passes this value.
        Adler32 check = new Adler32();
        Set<Long> enrolledIds = new HashSet<>();
        Set<String> instanceValueKeys = new HashSet<>();

        if (snapshot != null) {
            enrolledIds = snapshot.getEnrolledIds();
            instanceValueKeys = snapshot.getActiveKeys();
        }

        CryptoUtils.updateChecksum(check, CryptoUtils.checksumValue(enrolledIds));
        CryptoUtils.updateChecksum(check, CryptoUtils.checksumValue(instanceValueKeys));
        return check.getValue();
    }

    @Override
    public void load() {}

    @Override
    public void save() {}

    @Override
    public void onSaved() {}

    public synchronized void runExperimentWithCallback(ExperimentSpec experiment, String eventName, String eventValue, TestResults results,
                               Set<Long> activeIds, TargetingSnapshot records, SdkTask callback)
    {
        // While the local store is active, incoming metadata is only saved into primaryStore and
        // not applied, so fetch can pick it up after switching back. Otherwise the metadata goes
        // through runExperiment as a non-remote event.
        if (!isLocalActive()) {
            runExperiment(experiment, eventName, eventValue, false, results, activeIds, records, callback);
            return;
        }

        ExperimentState event = new ExperimentState(this.appId, eventName, eventValue, context.getTaskFactory().now(),
                experiment, activeIds, ProcessSession.getId(), false);
        primaryStore.save(event);
        if (callback != null) { callback.run(); }
    }

    public synchronized void refresh(TestResults results, Set<Long> previousActiveIds, final TargetingSnapshot records,
                               final SdkTask callback)
    {
        // With no stored event the callback runs at once. An ExperimentSpec goes through the
        // callback chain to an EvaluateTask, and any other metadata instead rereads the snapshot
        // from the environment's store.
        final ExperimentState currentEvent = currentStore.load();
        if (currentEvent != null) {
            final ExperimentBase currentExp = currentEvent.getMetadata();
            if (currentExp instanceof ExperimentSpec) {
                runCallbackChain(currentExp, new EvaluateTask(this, currentExp, results, currentEvent, previousActiveIds, records, callback));
            } else {
                // Disk writes are allowed under StrictMode only for this read, and finally
                // restores the previous policy even if the read throws.
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
                try {
                    EnrollmentSnapshot oldSnapshot = snapshot;
                    snapshot = SnapshotReader.read(environment.getStore(), context);
                    notifySnapshotChanged(oldSnapshot, snapshot, ProcessCallback.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }

                // Metadata that is not an ExperimentSpec ends its chain in LogAndCompleteTask
                // instead of an evaluation.
                runCallbackChain(currentExp, new LogAndCompleteTask(this, callback));
            }
        } else {
            Logger.debug(TAG, s[17]);
            callback.run();
        }
    }

    private synchronized void evaluateIfLatest(ExperimentBase currentExp, TestResults results, ExperimentState currentEvent,
                                Set<Long> previousActiveIds, TargetingSnapshot records)
    {
        ExperimentState old = getCurrentState();
        // Drops evaluations of an older snapshot. For example, with a stored snapshot id of 7, an
        // evaluation for id 5 is skipped while 7 or 8 proceeds. When no state is stored, the
        // evaluation always proceeds.
        if ((old == null) || old.getMetadata().getSnapshotId() <= currentExp.getSnapshotId()) {
            evaluate((ExperimentSpec) currentExp, results, currentEvent, previousActiveIds, records);
        }
    }

    public void setCustomerUserId(String userId)
    {
        this.customerUserId = userId;
    }

    /**
     * Returns the task without running it; runFilteredChain and the static forwarder below run it
     * or pass it on.
     */
    static SdkTask newFilteredChain(ExperimentBase currentExp, ListNode<Loadable> preprocessors, SdkTask callback)
    {
        return new ApplyPreprocessedTask(preprocessors, callback, currentExp);
    }

    static SdkTask newCallbackChain(ExperimentBase currentExp, ListNode<Loadable> preprocessors, SdkTask callback)
    {
        return new PreprocessThenCallbackTask(preprocessors, callback, currentExp);
    }

    private void runFilteredChain(ExperimentBase currentExp, SdkTask callback)
    {
        newFilteredChain(currentExp, ListNode.fromList(a), callback).run();
    }

    private void runCallbackChain(ExperimentBase currentExp, SdkTask callback)
    {
        newCallbackChain(currentExp, ListNode.fromList(a), callback).run();
    }

    void resumeFetch()
    {
        // Counts only calls made on the worker thread while local is active. The first call
        // reloads the current store, the second switches back via fetch, and a third or later does
        // nothing until activate resets the count. After fetch, isLocalActive is false, so further
        // calls return at once.
        if (!context.getWorker().isCurrentThread() || !isLocalActive()) {
            return;
        } else {
            resumeCount += 1;
        }

        if (resumeCount == 2) {
            fetch();
        } else if (resumeCount == 1) {
            currentStore.reload();
        }
    }

    public void activate(ExperimentSpec defaultState)
    {
        // The switch happens under the lock, but runExperimentAsync and the event record run after
        // the lock is released.
        synchronized (this) {
            resumeCount = 0;
            Logger.warning(TAG, s[5]);
            currentStore = this.localStore;
            currentStore.reload();
            currentStore.persist();
        }

        manager.runExperimentAsync(defaultState, "", null, true);

        try {
            // Records the activated metadata as unwrapped JSON together with the current checksum,
            // which is the map form that b accepts. A serialization failure is logged and
            // reported, and the switch already made stays in place.
            eventLogger.record(s[6], checksum(),
                    new Object[]{JsonUtils.unwrapObject(defaultState.toJson())});
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[4], ex);
            context.getEventReporter().recordException(Keys.ERROR, ex);
        }
    }

    /**
     * Switches from the local state back to the original state.
     */
    public void fetch()
    {
        ExperimentState currentEvent;
        ExperimentBase currentExp = null;

        synchronized (this) {
            // The store being left is reloaded before primaryStore becomes current. Its stored
            // event is read under the same lock, so the switch and the read cannot interleave with
            // another synchronized call.
            currentStore.reload();
            currentStore = this.primaryStore;
            currentEvent = currentStore.load();
            if (currentEvent != null) { currentExp = currentEvent.getMetadata(); }
        }

        // Reapplies the primary store's ExperimentSpec with its stored event name and value. Other
        // metadata, or no stored event, is not reapplied.
        if (currentExp instanceof ExperimentSpec) {
            manager.runExperimentAsync((ExperimentSpec) currentExp, currentEvent.getEventName(), currentEvent.getEventValue(), true);
        }

        // Recorded with a single null argument, matching b, which calls fetch when given null.
        this.eventLogger.record(s[1], checksum(), new Object[]{null});
    }

    public void b(Map<Object, Object> map)
    {
        // A null map means switching back to the primary store. Otherwise the map is parsed as an
        // ExperimentSpec and activated; a map that does not parse is logged and reported, and no
        // switch happens.
        if (map == null) {
            fetch();
            return;
        }

        ExperimentSpec defaultState = null;
        try {
            defaultState = ExperimentSpec.fromJson(JsonUtils.toJsonObject(map), context);
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[0], ex);
            context.getEventReporter().recordException(Keys.ERROR, ex);
        }

        if (defaultState != null) {
            activate(defaultState);
        }
    }

    synchronized void runExperiment(ExperimentSpec expMetadata, String eventName, String eventValue,
                        boolean eventFromRemote, TestResults results, Set<Long> activeIds,
                        TargetingSnapshot records, SdkTask callback)
    {
        // The new event carries the current time and the process session id, whether it is later
        // applied or only saved.
        ExperimentState currentEvent = currentStore.load();

        ExperimentState localEvent = new ExperimentState(this.appId, eventName, eventValue, context.getTaskFactory().now(),
                expMetadata, activeIds, ProcessSession.getId(), true);
        // Remote events always run the filtered chain; a local event runs it only if shouldReplace
        // allows. Otherwise the event is just saved to currentStore and the callback, if any, runs
        // at once.
        if (eventFromRemote || shouldReplace(currentEvent, localEvent)) {
            int version = expMetadata.getSnapshotId();
            runFilteredChain(expMetadata, new ApplyConfigTask(this, version, localEvent,
                    expMetadata, results, activeIds, records, callback));
        } else {
            currentStore.save(localEvent);
            if (callback != null) {
                callback.run();
            }
        }
    }

    private static Map<String, Map<Object, Object>> bindingsToJson(Map<String, Binding> mapping)
            throws JSONException
    {
        Map<String, Map<Object, Object>> jsonMap = new HashMap<>();
        for (Map.Entry<String, Binding> entry : mapping.entrySet()) {
            jsonMap.put(entry.getKey(), JsonUtils.unwrapObject(entry.getValue().toJson()));
        }
        return jsonMap;
    }

    private Map<String, Binding> bindingsFromJson(Map<String, Map<Object, Object>> jsonMap)
            throws JSONException
    {
        Map<String, Binding> map = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : jsonMap.entrySet()) {
            try {
                map.put(entry.getKey(), (Binding) Variant.fromJson(JsonUtils.toJsonObject(entry.getValue()), context));
            } catch (ClassCastException ex) {
                // A stored entry that is not a Binding becomes a JSONException, so
                // applyReplayedSnapshot handles it along with its other parse failures.
                throw new JSONException(ex.getMessage());
            }
        }
        return map;
    }

    private synchronized void applyReplayedSnapshot(Map<Object, Object> eventJson, Map<String, Map<Object, Object>> bindingsJson,
                                Map<String, Map<Object, Object>> instanceValuesJson,
                                Map<String, Long> mapping, Set<Long> activeIds,
                                Set<String> instanceKeys, final List<Object> bundlesJson)
    {
        try {
            // Rebuilds a snapshot from the same seven values that applySnapshot records. snapshot
            // is assigned only after every part parses, so a failure keeps the old snapshot and
            // sends no notification.
            EnrollmentSnapshot oldSnapshot = snapshot;
            snapshot = new EnrollmentSnapshot(ExperimentState.fromJson(JsonUtils.toJsonObject(eventJson), context),
                    bindingsFromJson(bindingsJson), bindingsFromJson(instanceValuesJson), mapping, activeIds, instanceKeys,
                    PayloadBundle.fromJsonArray(JsonUtils.toJsonArray(bundlesJson)));
            notifySnapshotChanged(oldSnapshot, snapshot, ProcessCallback.REPLAYED);
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[12], ex);
            context.getEventReporter().recordException(Keys.ERROR, ex);
        } catch (ValidationException ex) {
            Logger.errorThrowable(TAG, s[13], ex);
            context.getEventReporter().recordException(Keys.ERROR, ex);
        }
    }

    private synchronized void applySnapshot(final ExperimentState event, final Map<String, Binding> bindings,
            final Map<String, Binding> instanceValues, final Map<String, Long> mapping,
            final Set<Long> activeIds, final Set<String> instanceKeys, final List<PayloadBundle> bundles)
    {
        // Listeners are notified before the record is written, so a record failure does not undo
        // the new snapshot.
        EnrollmentSnapshot oldSnapshot = snapshot;
        snapshot = new EnrollmentSnapshot(event, bindings, instanceValues, mapping, activeIds, instanceKeys, bundles);
        notifySnapshotChanged(oldSnapshot, snapshot, ProcessCallback.LOCAL);

        try {
            // The values are recorded as unwrapped JSON, in the order that applyReplayedSnapshot's
            // parameters take them.
            eventLogger.record(s[14], checksum(), new Object[]{
                    JsonUtils.unwrapObject(event.toJson()),
                    bindingsToJson(bindings),
                    bindingsToJson(instanceValues),
                    mapping,
                    activeIds,
                    instanceKeys,
                    JsonUtils.unwrapArray(PayloadBundle.toJsonArray(bundles))});
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[15], ex);
            context.getEventReporter().recordException(Keys.ERROR, ex);
        }
    }

    // evaluates the experiment config, stores the resulting snapshot and notifies the listeners
    private synchronized void evaluate(ExperimentSpec config, TestResults results, ExperimentState newState,
            Set<Long> previousActiveIds, TargetingSnapshot records)
    {
        // Copied so that ended entries can be appended without changing the list held by results.
        List endedRecords = new ArrayList<>(results.getEndedRecords());
        Map<Long, EventRecord> activeRecords = results.getActiveRecords();

        // Feature flags are evaluated first, and records is then replaced with a version carrying
        // the flags, the group lists and this config's snapshot id, so every condition below sees
        // them.
        featureFlagStore.evaluate(config.getFeatureFlags(), records);
        records = records.withFeatureFlags(featureFlagStore.getFlags());
        records = records.withGroups(groupListSnapshot.getGroupLists());
        records = records.withSnapshotId(config.getSnapshotId());

        Map<String, Binding> updatedBindings = new HashMap<>();
        Map<String, Binding> updatedInstanceValues = new HashMap<>();
        Map<String, Long> updatedApxsToPcxsMapping = new HashMap<>();
        Map<Long, EventRecord> updatedActiveExperiments = new HashMap<>();
        Set<Long> updatedEnrolledActiveIds = new HashSet<>();
        List<PayloadBundle> updatedActivatedPayloadBundles = new ArrayList<>();
        // Metrics gathered during enrollment accumulate in a builder over the empty document, and
        // become the remote config after the walk.
        ConfigDocumentBuilder metrics = new ConfigDocumentBuilder(ConfigDocument.EMPTY);
        // These are the app-wide all-conditions; a null list passes. The result only gates
        // override rules that match through their own all-conditions.
        boolean applicationFiltersPass = allConditionsHold(config.getAllConditions(), records);
        // Instance values are collected only when previousActiveIds is empty; otherwise
        // updatedInstanceValues stays empty in the new snapshot.
        if (previousActiveIds.isEmpty()) {
            collectInstanceValues(config, updatedInstanceValues, updatedApxsToPcxsMapping,
                    updatedActivatedPayloadBundles, records, context);
        }

        Set<String> previouslyActiveInstanceValues = collectActiveKeys(config, previousActiveIds, records);

        collectEnrollments(config, activeRecords, updatedActiveExperiments, updatedBindings, updatedEnrolledActiveIds,
                updatedApxsToPcxsMapping, updatedActivatedPayloadBundles, metrics, previousActiveIds, records,
                this.appKey, this.customerUserId, context);

        // An override's payload is activated if any of its any-conditions holds, or if all of its
        // own all-conditions and the app-wide ones hold. For example, any-conditions all false,
        // own all-conditions true and app-wide false gives no payload.
        for (ViewOverride rule : config.getOverrides()) {
            if (anyConditionHolds(rule.getAnyConditions(), records) ||
                    (allConditionsHold(rule.getAllConditions(), records) && applicationFiltersPass)) {
                updatedActivatedPayloadBundles.add(rule.toPayload());
            }
        }

        // Entries that are no longer active are carried over into the result list.
        for (Map.Entry<Long, EventRecord> entry : activeRecords.entrySet()) {
            Long key = entry.getKey();
            // For example, with {1, 2} previously active and {2, 3} newly active, record 1 joins
            // the ended list while 3 appears only among the active ones.
            if (!updatedActiveExperiments.containsKey(key)) {
                endedRecords.add(entry.getValue());
            }
        }

        // The remote config is replaced first, then the snapshot, and the results are posted last
        // with -1L as the third argument.
        remoteConfig.setConfig(metrics.build());
        applySnapshot(newState, updatedBindings, updatedInstanceValues,
                updatedApxsToPcxsMapping, updatedEnrolledActiveIds, previouslyActiveInstanceValues, updatedActivatedPayloadBundles);
        postResults(new TestResults(updatedActiveExperiments, endedRecords, -1L));
        Logger.info(TAG, s[3] + previouslyActiveInstanceValues);
        Logger.verbose(TAG, s[2]);
    }

    private static boolean anyConditionHolds(List<TriggerCondition> conditions, TargetingSnapshot records)
    {
        // A null result counts as not holding, and an empty list yields false.
        for (TriggerCondition condition : conditions) {
            Boolean result = condition.evaluate(records);
            if ((result != null) && result) {
                return true;
            }
        }

        return false;
    }

    private static boolean allConditionsHold(List<TriggerCondition> conditions, TargetingSnapshot records)
    {
        // A null or empty list holds. A null result from any condition fails the whole list; for
        // example, [true, null] gives false.
        if (conditions == null) { return true; }

        for (TriggerCondition condition : conditions) {
            Boolean result = condition.evaluate(records);
            if ((result == null) || !result) { return false; }
        }

        return true;
    }

    private static Set<String> collectActiveKeys(ExperimentSpec config, Set<Long> previousActiveIds,
            TargetingSnapshot records)
    {
        // activePcxFilter and cxEvaluator are shared between the visitor and the chain, and are
        // added as steps in that order before config is walked.
        LongSetCondition activePcxFilter = new LongSetCondition(previousActiveIds);
        ConditionEvaluator cxEvaluator = new ConditionEvaluator(records);
        NameCollector visitor = new NameCollector(cxEvaluator, activePcxFilter);

        ChainBuilder builder = new ChainBuilder(visitor);
        builder.addStep(activePcxFilter);
        builder.addStep(cxEvaluator);
        config.accept(builder);

        return visitor.getNames();
    }

    private static void collectEnrollments(ExperimentSpec config, Map<Long, EventRecord> activeRecords,
            Map<Long, EventRecord> updatedActivePcxs, Map<String, Binding> updatedBindings,
            Set<Long> enrolledActivePcxs, Map<String, Long> updatedApxsToPcxsMapping,
            List<PayloadBundle> activatedPayloadBundles, ConfigDocumentBuilder metrics,
            Set<Long> previousActiveIds, TargetingSnapshot records, String appKey, String userId, AppContext contextCore)
    {
        // The output chain links gateNamesFilter, bindingsFilter and intermediateMetricsFilter in
        // that order, with the last one writing into metrics.
        BindingTracker bindingsFilter = new BindingTracker(activeRecords, updatedActivePcxs,
                enrolledActivePcxs, updatedBindings, updatedApxsToPcxsMapping, activatedPayloadBundles, contextCore);
        GateNamesFilter gateNamesFilter = new GateNamesFilter(null);
        MetricsFilter intermediateMetricsFilter = new MetricsFilter(metrics);
        ChainLink writtenMetricsFilter = new ChainLink(gateNamesFilter,
                new ChainLink(bindingsFilter, intermediateMetricsFilter));

        ConditionEvaluator cxEvaluator = new ConditionEvaluator(records);
        BucketFilter bucketFilter = new BucketFilter();
        Gate apxGates = new Gate();
        LongSetCondition activePcxFilter = new LongSetCondition(previousActiveIds);

        IdentityTestDefinitionTransformer storeFilter = new IdentityTestDefinitionTransformer();
        BucketingChainBuilder firstFilter = new BucketingChainBuilder(appKey, userId, writtenMetricsFilter);

        // Steps are added in this order. The cross-references set below must be in place before
        // config.accept walks the spec.
        firstFilter.addStep(cxEvaluator);
        firstFilter.addStep(activePcxFilter);
        firstFilter.addStep(bucketFilter);
        firstFilter.addStep(apxGates);
        firstFilter.addStep(storeFilter);

        // The gate, bucket filter, name filter, metrics filter and binding tracker are wired to
        // each other after construction, because several of them refer to the builder or to
        // objects created after them.
        apxGates.bucketFilter = bucketFilter;
        apxGates.sampler = cxEvaluator;
        apxGates.limiter = activePcxFilter;

        bucketFilter.builder = firstFilter;

        gateNamesFilter.sampler = cxEvaluator;
        gateNamesFilter.limiter = activePcxFilter;
        gateNamesFilter.gate = apxGates;

        intermediateMetricsFilter.gate = apxGates;

        bindingsFilter.currentRoot = storeFilter;
        bindingsFilter.gate = apxGates;

        config.accept(firstFilter);
    }

    private static void collectInstanceValues(ExperimentSpec config, Map<String, Binding> updatedInstanceValues,
            Map<String, Long> updatedApxsToPcxsMappingInEffect, List<PayloadBundle> updatedActivatedPayloadBundles,
            TargetingSnapshot records, AppContext contextCore)
    {
        // The tracker and the chain share one ConditionEvaluator and one WorkspaceFilter, and both
        // are set before the walk.
        InstanceValuesTracker bindingsFilter = new InstanceValuesTracker(updatedInstanceValues,
                updatedApxsToPcxsMappingInEffect, updatedActivatedPayloadBundles, contextCore);
        WorkspaceFilter workspaceFilter = new WorkspaceFilter();
        bindingsFilter.workspace = workspaceFilter;

        ConditionEvaluator cxEvaluator = new ConditionEvaluator(records);
        bindingsFilter.sampler = cxEvaluator;

        config.accept(new RuleSetSkippingChainBuilder(bindingsFilter).addStep(cxEvaluator)
                .addStep(workspaceFilter));
    }

    private static boolean shouldReplace(ExperimentState current, ExperimentState candidate)
    {
        // Replace when there is no current event, the candidate's snapshot id is higher, the
        // stored metadata is not an ExperimentSpec, or the event name or app id differ. For
        // example, a stored id of 4 and a candidate id of 4 with equal name and app id keeps the
        // stored spec.
        return (current == null) ||
                (candidate.getMetadata().getSnapshotId() > current.getMetadata().getSnapshotId()) ||
                !(current.getMetadata() instanceof ExperimentSpec) ||
                !candidate.getEventName().equals(current.getEventName()) ||
                !candidate.getAppId().equals(current.getAppId());
    }

    public synchronized void addStateListener(ResultsListener callback)
    {
        listeners.add(callback);
    }

    private synchronized void postResults(final TestResults newResults)
    {
        // Listeners run on the LISTENERS thread rather than under this lock; the record takes no
        // arguments.
        this.context.getTaskFactory().post(ThreadKind.LISTENERS, new PostResultsTask(this, newResults));
        eventLogger.record(s[16], checksum(), new Object[0]);
    }

    private synchronized void a()
    {
        // Posts a ListenerNotifierHost to the LISTENERS thread; the event logger holds a binding
        // to this method.
        this.context.getTaskFactory().post(ThreadKind.LISTENERS, new ListenerNotifierHost(this));
    }

    private synchronized void notifySnapshotChanged(final EnrollmentSnapshot oldSnapshot, final EnrollmentSnapshot newSnapshot, final ProcessCallback processCallback)
    {
        // processCallback is REPLAYED when the change comes from applyReplayedSnapshot and LOCAL
        // from refresh and applySnapshot.
        this.context.getTaskFactory().post(ThreadKind.LISTENERS, new NotifyOtherProcessTask(this, oldSnapshot, newSnapshot, processCallback));
    }

    final synchronized boolean isLocalActive()
    {
        return currentStore != primaryStore;
    }

    public synchronized ExperimentState getCurrentState()
    {
        return currentStore.load();
    }

    public synchronized Set<Long> getEnrolledTestIds()
    {
        // Returns an empty set while no snapshot has been applied.
        return snapshot != null ? snapshot.getEnrolledIds() : Collections.<Long>emptySet();
    }

    public synchronized EnrollmentSnapshot getEnrollmentSnapshot()
    {
        return snapshot;
    }

    /**
     * These static forwarders reach the private evaluateIfLatest, newFilteredChain and evaluate,
     * taking the manager as the first argument where one is needed.
     */
    static void evaluateIfLatest(ConfigSyncManager owner, ExperimentBase currentExp, TestResults results, ExperimentState currentEvent, Set previousActiveIds, TargetingSnapshot records)
    {
        owner.evaluateIfLatest(currentExp, results, currentEvent, previousActiveIds, records);
    }

    static SdkTask access$200(ExperimentBase currentExp, ListNode preprocessors, SdkTask callback)
    {
        return newFilteredChain(currentExp, preprocessors, callback);
    }

    static void evaluate(ConfigSyncManager owner, ExperimentSpec config, TestResults results, ExperimentState newState, Set previousActiveIds, TargetingSnapshot records)
    {
        owner.evaluate(config, results, newState, previousActiveIds, records);
    }
}
