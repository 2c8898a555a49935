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

public class ConfigSyncManager implements Lifecycle2
{
    static final String TAG = ConfigSyncManager.class.getSimpleName();

    private final AppContext j;
    private EventLogger f;
    private SdkEnvironment r;
    private final ExperimentManager k;
    private final RemoteConfig m;
    private final FeatureFlagStore n_2;
    private final List<Loadable> a;
    ExperimentStore h;
    private final ExperimentStore i;
    private final ExperimentStore p;
    private EnrollmentSnapshot o;
    private GroupListSnapshot q;
    private final String d;
    private String g_2;
    private final String e;
    private int l = 0;

    List<ResultsListener> listeners = new CopyOnWriteArrayList<>();

    private static final String[] s;

    static {
        // Scrambled literals, decoded once when the class is loaded.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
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

    public ConfigSyncManager(ExperimentStore experimentStore, SdkEnvironment persistentStateStore,
              SdkEnvironment localPersistentStateStore, List<Loadable> segments, ExperimentManager eventSink,
              RemoteConfig metrics, FeatureFlagStore targeting, String appKey, String userId,
              String appId, AppContext config, GroupListSnapshot deviceInfo)
    {
        this.h = experimentStore;
        this.p = experimentStore;
        this.r = persistentStateStore;
        this.a = segments;
        this.k = eventSink;
        this.m = metrics;
        this.n_2 = targeting;
        this.d = appKey;
        this.e = appId;
        this.j = config;
        this.q = deviceInfo;
        setCustomerUserId(userId);

        Logger.warning(TAG, s[10]);

        i = new ExperimentStore(localPersistentStateStore, config, true);
        if (i.load() != null) {
            h = i;
            i.reload();
        }

        try {
            f = new BridgeMethodHolder(this)
                .bind(s[8], BridgeMethodHolder.findMethod(ConfigSyncManager.class, "", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                .bind(s[11], ConfigSyncManager.class.getDeclaredMethod("a"))
                .bind(s[9], ConfigSyncManager.class.getDeclaredMethod("b", Map.class))
                .build(config.getWorker());
        } catch (NoSuchMethodException ex) {
            Logger.warningThrowable(TAG, s[7], ex);
        }

        setCustomerUserId(userId);
    }

    @Override
    public synchronized long checksum()
    {
        Adler32 check = new Adler32();
        Set<Long> enrolledIds = new HashSet<>();
        Set<String> instanceValueKeys = new HashSet<>();

        if (o != null) {
            enrolledIds = o.getEnrolledIds();
            instanceValueKeys = o.getActiveKeys();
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

    public synchronized void runExperimentWithCallback(ExperimentSpec experiment, String eventName, String eventValue, Identity cx,
                               Set<Long> activeIds, TargetingSnapshot records, Callback3 callback)
    {
        if (!isLocalActive()) {
            runExperiment(experiment, eventName, eventValue, false, cx, activeIds, records, callback);
            return;
        }

        ExperimentState event = new ExperimentState(this.e, eventName, eventValue, j.getTaskFactory().now(),
                experiment, activeIds, vu.a(), false);
        p.save(event);
        if (callback != null) { callback.run(); }
    }

    public synchronized void refresh(Identity cx, Set<Long> previousActiveIds, final TargetingSnapshot records,
                               final Callback3 callback)
    {
        final ExperimentState currentEvent = h.load();
        if (currentEvent != null) {
            final ExperimentBase currentExp = currentEvent.getMetadata();
            if (currentExp instanceof ExperimentSpec) {
                b(currentExp, new EvaluateTask(this, currentExp, cx, currentEvent, previousActiveIds, records, callback));
            } else {
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
                try {
                    EnrollmentSnapshot oldSnapshot = o;
                    o = SnapshotReader.a(r.getStore(), j);
                    a(oldSnapshot, o, ProcessCallback.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }

                b(currentExp, new LogAndCompleteTask(this, callback));
            }
        } else {
            Logger.debug(TAG, s[17]);
            callback.run();
        }
    }

    private synchronized void a(ExperimentBase currentExp, Identity cx, ExperimentState currentEvent,
                                Set<Long> previousActiveIds, TargetingSnapshot records)
    {
        ExperimentState old = getCurrentState();
        if ((old == null) || old.getMetadata().getSnapshotId() <= currentExp.getSnapshotId()) {
            a((ExperimentSpec) currentExp, cx, currentEvent, previousActiveIds, records);
        }
    }

    public void setCustomerUserId(String userId)
    {
        this.g_2 = userId;
    }

    static Callback3 newFilteredChain(ExperimentBase currentExp, ListNode<Loadable> exclusions, Callback3 callback)
    {
        return new ApplyPreprocessedTask(exclusions, callback, currentExp);
    }

    static Callback3 newCallbackChain(ExperimentBase currentExp, ListNode<Loadable> exclusions, Callback3 callback)
    {
        return new PreprocessThenCallbackTask(exclusions, callback, currentExp);
    }

    private void a(ExperimentBase currentExp, Callback3 callback)
    {
        newFilteredChain(currentExp, ListNode.fromList(a), callback).run();
    }

    private void b(ExperimentBase currentExp, Callback3 callback)
    {
        newCallbackChain(currentExp, ListNode.fromList(a), callback).run();
    }

    void resumeFetch()
    {
        if (!j.getWorker().isCurrentThread() || !isLocalActive()) {
            return;
        } else {
            l += 1;
        }

        if (l == 2) {
            fetch();
        } else if (l == 1) {
            h.reload();
        }
    }

    public void activate(ExperimentSpec defaultState)
    {
        synchronized (this) {
            l = 0;
            Logger.warning(TAG, s[5]);
            h = this.i;
            h.reload();
            h.persist();
        }

        k.runExperimentAsync(defaultState, "", null, true);

        try {
            f.record(s[6], checksum(),
                    new Object[]{JsonUtils.unwrapObject(defaultState.toJson())});
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[4], ex);
            j.getEventReporter().recordException(Keys.ERROR, ex);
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
            h.reload();
            h = this.p;
            currentEvent = h.load();
            if (currentEvent != null) { currentExp = currentEvent.getMetadata(); }
        }

        if (currentExp instanceof ExperimentSpec) {
            k.runExperimentAsync((ExperimentSpec) currentExp, currentEvent.getEventName(), currentEvent.getEventValue(), true);
        }

        this.f.record(s[1], checksum(), new Object[]{null});
    }

    public void b(Map<Object, Object> map)
    {
        if (map == null) {
            fetch();
            return;
        }

        ExperimentSpec defaultState = null;
        try {
            defaultState = ExperimentSpec.fromJson(JsonUtils.toJsonObject(map), j);
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[0], ex);
            j.getEventReporter().recordException(Keys.ERROR, ex);
        }

        if (defaultState != null) {
            activate(defaultState);
        }
    }

    synchronized void runExperiment(ExperimentSpec expMetadata, String eventName, String eventValue,
                        boolean eventFromRemote, Identity cx, Set<Long> activeIds,
                        TargetingSnapshot records, Callback3 callback)
    {
        ExperimentState currentEvent = h.load();

        ExperimentState localEvent = new ExperimentState(this.e, eventName, eventValue, j.getTaskFactory().now(),
                expMetadata, activeIds, vu.a(), true);
        if (eventFromRemote || a(currentEvent, localEvent)) {
            int version = expMetadata.getSnapshotId();
            a(expMetadata, new ApplyConfigTask(this, version, localEvent,
                    expMetadata, cx, activeIds, records, callback));
        } else {
            h.save(localEvent);
            if (callback != null) {
                callback.run();
            }
        }
    }

    private static Map<String, Map<Object, Object>> c(Map<String, Binding> mapping)
            throws JSONException
    {
        Map<String, Map<Object, Object>> jsonMap = new HashMap<>();
        for (Map.Entry<String, Binding> entry : mapping.entrySet()) {
            jsonMap.put(entry.getKey(), JsonUtils.unwrapObject(entry.getValue().toJson()));
        }
        return jsonMap;
    }

    private Map<String, Binding> a(Map<String, Map<Object, Object>> jsonMap)
            throws JSONException
    {
        Map<String, Binding> map = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : jsonMap.entrySet()) {
            try {
                map.put(entry.getKey(), (Binding) Variant.fromJson(JsonUtils.toJsonObject(entry.getValue()), j));
            } catch (ClassCastException ex) {
                throw new JSONException(ex.getMessage());
            }
        }
        return map;
    }

    private synchronized void a(Map<Object, Object> eventJson, Map<String, Map<Object, Object>> bindingsJson,
                                Map<String, Map<Object, Object>> instanceValuesJson,
                                Map<String, Long> mapping, Set<Long> activeIds,
                                Set<String> instanceKeys, final List<Object> bundlesJson)
    {
        try {
            EnrollmentSnapshot oldSnapshot = o;
            o = new EnrollmentSnapshot(ExperimentState.fromJson(JsonUtils.toJsonObject(eventJson), j),
                    a(bindingsJson), a(instanceValuesJson), mapping, activeIds, instanceKeys,
                    PayloadBundle.fromJsonArray(JsonUtils.toJsonArray(bundlesJson)));
            a(oldSnapshot, o, ProcessCallback.REPLAYED);
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[12], ex);
            j.getEventReporter().recordException(Keys.ERROR, ex);
        } catch (ValidationException ex) {
            Logger.errorThrowable(TAG, s[13], ex);
            j.getEventReporter().recordException(Keys.ERROR, ex);
        }
    }

    private synchronized void a(final ExperimentState event, final Map<String, Binding> bindings,
            final Map<String, Binding> instanceValues, final Map<String, Long> mapping,
            final Set<Long> activeIds, final Set<String> instanceKeys, final List<PayloadBundle> bundles)
    {
        EnrollmentSnapshot oldSnapshot = o;
        o = new EnrollmentSnapshot(event, bindings, instanceValues, mapping, activeIds, instanceKeys, bundles);
        a(oldSnapshot, o, ProcessCallback.LOCAL);

        try {
            f.record(s[14], checksum(), new Object[]{
                    JsonUtils.unwrapObject(event.toJson()),
                    c(bindings),
                    c(instanceValues),
                    mapping,
                    activeIds,
                    instanceKeys,
                    JsonUtils.unwrapArray(PayloadBundle.toJsonArray(bundles))});
        } catch (JSONException ex) {
            Logger.errorThrowable(TAG, s[15], ex);
            j.getEventReporter().recordException(Keys.ERROR, ex);
        }
    }

    // evaluates the experiment config, stores the resulting snapshot and notifies the listeners
    private synchronized void a(ExperimentSpec config, Identity cx, ExperimentState newState,
            Set<Long> previousActiveIds, TargetingSnapshot records)
    {
        List exps = new ArrayList<>(cx.getCounter());
        Map<Long, EventRecord> qaChanges = cx.getId();

        n_2.evaluate(config.getFeatureFlags(), records);
        records = records.withFeatureFlags(n_2.getFlags());
        records = records.withGroups(q.getGroupLists());
        records = records.withSnapshotId(config.getSnapshotId());

        Map<String, Binding> updatedBindings = new HashMap<>();
        Map<String, Binding> updatedInstanceValues = new HashMap<>();
        Map<String, Long> updatedApxsToPcxsMapping = new HashMap<>();
        Map<Long, EventRecord> updatedActiveExperiments = new HashMap<>();
        Set<Long> updatedEnrolledActiveIds = new HashSet<>();
        new HashSet<>();
        List<PayloadBundle> updatedActivatedPayloadBundles = new ArrayList<>();
        ConfigBuilder3 metrics = new ConfigBuilder3(ConfigDocument.EMPTY);
        boolean applicationFiltersPass = b(config.getAllConditions(), records);
        if (previousActiveIds.isEmpty()) {
            a(config, updatedInstanceValues, updatedApxsToPcxsMapping,
                    updatedActivatedPayloadBundles, records, j);
        }

        Set<String> previouslyActiveInstanceValues = a(config, previousActiveIds, records);

        a(config, qaChanges, updatedActiveExperiments, updatedBindings, updatedEnrolledActiveIds,
                updatedApxsToPcxsMapping, updatedActivatedPayloadBundles, metrics, previousActiveIds, records,
                this.d, this.g_2, j);

        for (ViewOverride rule : config.getOverrides()) {
            if (a(rule.getAnyConditions(), records) ||
                    (b(rule.getAllConditions(), records) && applicationFiltersPass)) {
                updatedActivatedPayloadBundles.add(rule.toPayload());
            }
        }

        // Entries that are no longer active are carried over into the result list.
        for (Map.Entry<Long, EventRecord> entry : qaChanges.entrySet()) {
            Long key = entry.getKey();
            if (!updatedActiveExperiments.containsKey(key)) {
                exps.add(entry.getValue());
            }
        }

        m.setConfig(metrics.build());
        a(newState, updatedBindings, updatedInstanceValues,
                updatedApxsToPcxsMapping, updatedEnrolledActiveIds, previouslyActiveInstanceValues, updatedActivatedPayloadBundles);
        a(new Identity(updatedActiveExperiments, exps, -1L));
        Logger.info(TAG, s[3] + previouslyActiveInstanceValues);
        Logger.verbose(TAG, s[2]);
    }

    private static boolean a(List<TriggerCondition> conditions, TargetingSnapshot records)
    {
        for (TriggerCondition condition : conditions) {
            Boolean result = condition.evaluate(records);
            if ((result != null) && result) {
                return true;
            }
        }

        return false;
    }

    private static boolean b(List<TriggerCondition> conditions, TargetingSnapshot records)
    {
        if (conditions == null) { return true; }

        for (TriggerCondition condition : conditions) {
            Boolean result = condition.evaluate(records);
            if ((result == null) || !result) { return false; }
        }

        return true;
    }

    private static Set<String> a(ExperimentSpec config, Set<Long> previousActiveIds,
            TargetingSnapshot records)
    {
        LongSetCondition activePcxFilter = new LongSetCondition(previousActiveIds);
        ConditionEvaluator cxEvaluator = new ConditionEvaluator(records);
        NameCollector visitor = new NameCollector(cxEvaluator, activePcxFilter);

        ChainBuilder builder = new ChainBuilder(visitor);
        builder.addStep(activePcxFilter);
        builder.addStep(cxEvaluator);
        config.accept(builder);

        return visitor.getNames();
    }

    private static void a(ExperimentSpec config, Map<Long, EventRecord> qaChanges,
            Map<Long, EventRecord> updatedActivePcxs, Map<String, Binding> updatedBindings,
            Set<Long> enrolledActivePcxs, Map<String, Long> updatedApxsToPcxsMapping,
            List<PayloadBundle> activatedPayloadBundles, ConfigBuilder3 metrics,
            Set<Long> previousActiveIds, TargetingSnapshot records, String appKey, String userId, AppContext contextCore)
    {
        BindingTracker bindingsFilter = new BindingTracker(qaChanges, updatedActivePcxs,
                enrolledActivePcxs, updatedBindings, updatedApxsToPcxsMapping, activatedPayloadBundles, contextCore);
        GateNamesFilter gateNamesFilter = new GateNamesFilter(null);
        MetricsFilter intermediateMetricsFilter = new MetricsFilter(metrics);
        ChainLink writtenMetricsFilter = new ChainLink(gateNamesFilter,
                new ChainLink(bindingsFilter, intermediateMetricsFilter));

        ConditionEvaluator cxEvaluator = new ConditionEvaluator(records);
        TimeFilter timeFilter = new TimeFilter();
        Gate apxGates = new Gate();
        LongSetCondition activePcxFilter = new LongSetCondition(previousActiveIds);

        IdentityTestDefinitionTransformer storeFilter = new IdentityTestDefinitionTransformer();
        BucketingChainBuilder firstFilter = new BucketingChainBuilder(appKey, userId, writtenMetricsFilter);

        firstFilter.addStep(cxEvaluator);
        firstFilter.addStep(activePcxFilter);
        firstFilter.addStep(timeFilter);
        firstFilter.addStep(apxGates);
        firstFilter.addStep(storeFilter);

        apxGates.timeFilter = timeFilter;
        apxGates.sampler = cxEvaluator;
        apxGates.limiter = activePcxFilter;

        timeFilter.builder = firstFilter;

        gateNamesFilter.sampler = cxEvaluator;
        gateNamesFilter.limiter = activePcxFilter;
        gateNamesFilter.gate = apxGates;

        intermediateMetricsFilter.gate = apxGates;

        bindingsFilter.currentRoot = storeFilter;
        bindingsFilter.gate = apxGates;

        config.accept(firstFilter);
    }

    private static void a(ExperimentSpec config, Map<String, Binding> updatedInstanceValues,
            Map<String, Long> updatedApxsToPcxsMappingInEffect, List<PayloadBundle> updatedActivatedPayloadBundles,
            TargetingSnapshot records, AppContext contextCore)
    {
        InstanceValuesTracker bindingsFilter = new InstanceValuesTracker(updatedInstanceValues,
                updatedApxsToPcxsMappingInEffect, updatedActivatedPayloadBundles, contextCore);
        WorkspaceFilter workspaceFilter = new WorkspaceFilter();
        bindingsFilter.workspace = workspaceFilter;

        ConditionEvaluator cxEvaluator = new ConditionEvaluator(records);
        bindingsFilter.sampler = cxEvaluator;

        config.accept(new RuleSetSkippingChainBuilder(bindingsFilter).addStep(cxEvaluator)
                .addStep(workspaceFilter));
    }

    private static boolean a(ExperimentState current, ExperimentState candidate)
    {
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

    private synchronized void a(final Identity newResults)
    {
        this.j.getTaskFactory().post(ThreadKind.LISTENERS, new PostResultsTask(this, newResults));
        f.record(s[16], checksum(), new Object[0]);
    }

    private synchronized void a()
    {
        this.j.getTaskFactory().post(ThreadKind.LISTENERS, new ListenerNotifierHost(this));
    }

    private synchronized void a(final EnrollmentSnapshot oldSnapshot, final EnrollmentSnapshot newSnapshot, final ProcessCallback processCallback)
    {
        this.j.getTaskFactory().post(ThreadKind.LISTENERS, new NotifyOtherProcessTask(this, oldSnapshot, newSnapshot, processCallback));
    }

    final synchronized boolean isLocalActive()
    {
        return h != p;
    }

    public synchronized ExperimentState getCurrentState()
    {
        return h.load();
    }

    public synchronized Set<Long> getEnrolledTestIds()
    {
        return o != null ? o.getEnrolledIds() : Collections.<Long>emptySet();
    }

    public synchronized EnrollmentSnapshot getEnrollmentSnapshot()
    {
        return o;
    }

    static void access$100(ConfigSyncManager owner, ExperimentBase currentExp, Identity cx, ExperimentState currentEvent, Set previousActiveIds, TargetingSnapshot records)
    {
        owner.a(currentExp, cx, currentEvent, previousActiveIds, records);
    }

    static Callback3 access$200(ExperimentBase currentExp, ListNode exclusions, Callback3 callback)
    {
        return newFilteredChain(currentExp, exclusions, callback);
    }

    static void access$500(ConfigSyncManager owner, ExperimentSpec config, Identity cx, ExperimentState newState, Set previousActiveIds, TargetingSnapshot records)
    {
        owner.a(config, cx, newState, previousActiveIds, records);
    }
}
