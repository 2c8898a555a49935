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

public class jv implements kj
{
    static final String c = jv.class.getSimpleName();

    private final e2 j;
    private fa f;
    private te r;
    private final dq k;
    private final gk m;
    private final bs n_2;
    private final List<d9> a;
    t h;
    private final t i;
    private final t p;
    private u8 o;
    private v5 q;
    private final String d;
    private String g_2;
    private final String e;
    private int l = 0;

    List<vm> b = new CopyOnWriteArrayList<>();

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

    public jv(t experimentStore, te persistentStateStore,
              te localPersistentStateStore, List<d9> segments, dq eventSink,
              gk metrics, bs targeting, String appKey, String userId,
              String appId, e2 config, v5 deviceInfo)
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
        a(userId);

        jf.n(c, s[10]);

        i = new t(localPersistentStateStore, config, true);
        if (i.a() != null) {
            h = i;
            i.g();
        }

        try {
            f = new fc(this)
                .a(s[8], jv.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                .a(s[11], jv.class.getDeclaredMethod(""))
                .a(s[9], jv.class.getDeclaredMethod("", Map.class))
                .a(config.c());
        } catch (NoSuchMethodException ex) {
            jf.f(c, s[7], ex);
        }

        a(userId);
    }

    @Override
    public synchronized long b()
    {
        Adler32 check = new Adler32();
        Set<Long> enrolledIds = new HashSet<>();
        Set<String> instanceValueKeys = new HashSet<>();

        if (o != null) {
            enrolledIds = o.d();
            instanceValueKeys = o.i();
        }

        g.a(check, g.b(enrolledIds));
        g.a(check, g.b(instanceValueKeys));
        return check.getValue();
    }

    @Override
    public void d() {}

    @Override
    public void c() {}

    @Override
    public void e() {}

    public synchronized void a(ht experiment, String eventName, String eventValue, l cx,
                               Set<Long> activeIds, ds records, l8 callback)
    {
        if (!j()) {
            a(experiment, eventName, eventValue, false, cx, activeIds, records, callback);
            return;
        }

        qp event = new qp(this.e, eventName, eventValue, j.f().a(),
                experiment, activeIds, vu.a(), false);
        p.a(event);
        if (callback != null) { callback.run(); }
    }

    public synchronized void a(l cx, Set<Long> previousActiveIds, final ds records,
                               final l8 callback)
    {
        final qp currentEvent = h.a();
        if (currentEvent != null) {
            final hs currentExp = currentEvent.g();
            if (currentExp instanceof ht) {
                b(currentExp, new o0(this, currentExp, cx, currentEvent, previousActiveIds, records, callback));
            } else {
                StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
                try {
                    u8 oldSnapshot = o;
                    o = br.a(r.a(), j);
                    a(oldSnapshot, o, vd.b);
                } finally {
                    StrictMode.setThreadPolicy(old);
                }

                b(currentExp, new or(this, callback));
            }
        } else {
            jf.d(c, s[17]);
            callback.run();
        }
    }

    private synchronized void a(hs currentExp, l cx, qp currentEvent,
                                Set<Long> previousActiveIds, ds records)
    {
        qp old = g();
        if ((old == null) || old.g().c() <= currentExp.c()) {
            a((ht) currentExp, cx, currentEvent, previousActiveIds, records);
        }
    }

    public void a(String userId)
    {
        this.g_2 = userId;
    }

    private static l8 a(hs currentExp, jj<d9> exclusions, l8 callback)
    {
        return new oe(exclusions, callback, currentExp);
    }

    static l8 b(hs currentExp, jj<d9> exclusions, l8 callback)
    {
        return new oy(exclusions, callback, currentExp);
    }

    private void a(hs currentExp, l8 callback)
    {
        a(currentExp, jj.a(a), callback).run();
    }

    private void b(hs currentExp, l8 callback)
    {
        b(currentExp, jj.a(a), callback).run();
    }

    void k()
    {
        if (!j.c().c() || !j()) {
            return;
        } else {
            l += 1;
        }

        if (l == 2) {
            h();
        } else if (l == 1) {
            h.g();
        }
    }

    public void a(ht defaultState)
    {
        synchronized (this) {
            l = 0;
            jf.n(c, s[5]);
            h = this.i;
            h.g();
            h.f();
        }

        k.a(defaultState, "", null, true);

        try {
            f.a(s[6], b(),
                    new Object[]{i8.b(defaultState.f())});
        } catch (JSONException ex) {
            jf.l(c, s[4], ex);
            j.d().a(n.t, ex);
        }
    }

    /**
     * Switches from the local state back to the original state.
     */
    public void h()
    {
        qp currentEvent;
        hs currentExp = null;

        synchronized (this) {
            h.g();
            h = this.p;
            currentEvent = h.a();
            if (currentEvent != null) { currentExp = currentEvent.g(); }
        }

        if (currentExp instanceof ht) {
            k.a((ht) currentExp, currentEvent.i(), currentEvent.c(), true);
        }

        this.f.a(s[1], b(), new Object[]{null});
    }

    public void b(Map<Object, Object> map)
    {
        if (map == null) {
            h();
            return;
        }

        ht defaultState = null;
        try {
            defaultState = ht.b(i8.a(map), j);
        } catch (JSONException ex) {
            jf.l(c, s[0], ex);
            j.d().a(n.t, ex);
        }

        if (defaultState != null) {
            a(defaultState);
        }
    }

    synchronized void a(ht expMetadata, String eventName, String eventValue,
                        boolean eventFromRemote, l cx, Set<Long> activeIds,
                        ds records, l8 callback)
    {
        qp currentEvent = h.a();

        qp localEvent = new qp(this.e, eventName, eventValue, j.f().a(),
                expMetadata, activeIds, vu.a(), true);
        if (eventFromRemote || a(currentEvent, localEvent)) {
            int version = expMetadata.c();
            a(expMetadata, new o_(this, version, localEvent,
                    expMetadata, cx, activeIds, records, callback));
        } else {
            h.a(localEvent);
            if (callback != null) {
                callback.run();
            }
        }
    }

    private static Map<String, Map<Object, Object>> c(Map<String, ax> mapping)
            throws JSONException
    {
        Map<String, Map<Object, Object>> jsonMap = new HashMap<>();
        for (Map.Entry<String, ax> entry : mapping.entrySet()) {
            jsonMap.put(entry.getKey(), i8.b(entry.getValue().c()));
        }
        return jsonMap;
    }

    private Map<String, ax> a(Map<String, Map<Object, Object>> jsonMap)
            throws JSONException
    {
        Map<String, ax> map = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : jsonMap.entrySet()) {
            try {
                map.put(entry.getKey(), (ax) av.a(i8.a(entry.getValue()), j));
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
            u8 oldSnapshot = o;
            o = new u8(qp.a(i8.a(eventJson), j),
                    a(bindingsJson), a(instanceValuesJson), mapping, activeIds, instanceKeys,
                    jt.a(i8.a(bundlesJson)));
            a(oldSnapshot, o, vd.c);
        } catch (JSONException ex) {
            jf.l(c, s[12], ex);
            j.d().a(n.t, ex);
        } catch (to ex) {
            jf.l(c, s[13], ex);
            j.d().a(n.t, ex);
        }
    }

    private synchronized void a(final qp event, final Map<String, ax> bindings,
            final Map<String, ax> instanceValues, final Map<String, Long> mapping,
            final Set<Long> activeIds, final Set<String> instanceKeys, final List<jt> bundles)
    {
        u8 oldSnapshot = o;
        o = new u8(event, bindings, instanceValues, mapping, activeIds, instanceKeys, bundles);
        a(oldSnapshot, o, vd.b);

        try {
            f.a(s[14], b(), new Object[]{
                    i8.b(event.d()),
                    c(bindings),
                    c(instanceValues),
                    mapping,
                    activeIds,
                    instanceKeys,
                    i8.a(jt.b(bundles))});
        } catch (JSONException ex) {
            jf.l(c, s[15], ex);
            j.d().a(n.t, ex);
        }
    }

    // evaluates the experiment config, stores the resulting snapshot and notifies the listeners
    private synchronized void a(ht config, l cx, qp newState,
            Set<Long> previousActiveIds, ds records)
    {
        List exps = new ArrayList<>(cx.a());
        Map<Long, ev> qaChanges = cx.f();

        n_2.a(config.j(), records);
        records = records.a(n_2.a());
        records = records.b(q.a());
        records = records.a(config.c());

        Map<String, ax> updatedBindings = new HashMap<>();
        Map<String, ax> updatedInstanceValues = new HashMap<>();
        Map<String, Long> updatedApxsToPcxsMapping = new HashMap<>();
        Map<Long, ev> updatedActiveExperiments = new HashMap<>();
        Set<Long> updatedEnrolledActiveIds = new HashSet<>();
        new HashSet<>();
        List<jt> updatedActivatedPayloadBundles = new ArrayList<>();
        ti metrics = ti.a();
        boolean applicationFiltersPass = b(config.a(), records);
        if (previousActiveIds.isEmpty()) {
            a(config, updatedInstanceValues, updatedApxsToPcxsMapping,
                    updatedActivatedPayloadBundles, records, j);
        }

        Set<String> previouslyActiveInstanceValues = a(config, previousActiveIds, records);

        a(config, qaChanges, updatedActiveExperiments, updatedBindings, updatedEnrolledActiveIds,
                updatedApxsToPcxsMapping, updatedActivatedPayloadBundles, metrics, previousActiveIds, records,
                this.d, this.g_2, j);

        for (by rule : config.k()) {
            if (a(rule.b(), records) ||
                    (b(rule.a(), records) && applicationFiltersPass)) {
                updatedActivatedPayloadBundles.add(rule.e());
            }
        }

        // Entries that are no longer active are carried over into the result list.
        for (Map.Entry<Long, ev> entry : qaChanges.entrySet()) {
            Long key = entry.getKey();
            if (!updatedActiveExperiments.containsKey(key)) {
                exps.add(entry.getValue());
            }
        }

        m.a(metrics.b());
        a(newState, updatedBindings, updatedInstanceValues,
                updatedApxsToPcxsMapping, updatedEnrolledActiveIds, previouslyActiveInstanceValues, updatedActivatedPayloadBundles);
        a(new l(updatedActiveExperiments, exps, -1L));
        jf.i(c, s[3] + previouslyActiveInstanceValues);
        jf.r(c, s[2]);
    }

    private static boolean a(List<a2> conditions, ds records)
    {
        for (a2 condition : conditions) {
            Boolean result = condition.c(records);
            if ((result != null) && result) {
                return true;
            }
        }

        return false;
    }

    private static boolean b(List<a2> conditions, ds records)
    {
        if (conditions == null) { return true; }

        for (a2 condition : conditions) {
            Boolean result = condition.c(records);
            if ((result == null) || !result) { return false; }
        }

        return true;
    }

    private static Set<String> a(ht config, Set<Long> previousActiveIds,
            ds records)
    {
        gj visitor = new gj();
        rd activePcxFilter = new rd(previousActiveIds);
        gj._access$602(visitor, activePcxFilter);
        rk cxEvaluator = new rk(records);
        gj._access$702(visitor, cxEvaluator);

        h_ builder = new h_(visitor);
        builder.a(activePcxFilter);
        builder.a(cxEvaluator);
        config.a(builder);

        return gj._access$800(visitor);
    }

    private static void a(ht config, Map<Long, ev> qaChanges,
            Map<Long, ev> updatedActivePcxs, Map<String, ax> updatedBindings,
            Set<Long> enrolledActivePcxs, Map<String, Long> updatedApxsToPcxsMapping,
            List<jt> activatedPayloadBundles, ti metrics,
            Set<Long> previousActiveIds, ds records, String appKey, String userId, e2 contextCore)
    {
        gh bindingsFilter = new gh(qaChanges, updatedActivePcxs,
                enrolledActivePcxs, updatedBindings, updatedApxsToPcxsMapping, activatedPayloadBundles, contextCore);
        gs gateNamesFilter = new gs(null);
        gc intermediateMetricsFilter = new gc(metrics);
        hy writtenMetricsFilter = new hy(gateNamesFilter,
                new hy(bindingsFilter, intermediateMetricsFilter));

        rk cxEvaluator = new rk(records);
        r5 timeFilter = new r5();
        r6 apxGates = new r6();
        rd activePcxFilter = new rd(previousActiveIds);

        rn storeFilter = new rn();
        hp firstFilter = new hp(appKey, userId, writtenMetricsFilter);

        firstFilter.a(cxEvaluator);
        firstFilter.a(activePcxFilter);
        firstFilter.a(timeFilter);
        firstFilter.a(apxGates);
        firstFilter.a(storeFilter);

        r6._access$1102(apxGates, timeFilter);
        r6._access$1202(apxGates, cxEvaluator);
        r6._access$1302(apxGates, activePcxFilter);

        r5._access$1402(timeFilter, firstFilter);

        gs._access$1502(gateNamesFilter, cxEvaluator);
        gs._access$1602(gateNamesFilter, activePcxFilter);
        gs._access$1702(gateNamesFilter, apxGates);

        gc._access$1802(intermediateMetricsFilter, apxGates);

        gh._access$1902(bindingsFilter, storeFilter);
        gh._access$2002(bindingsFilter, apxGates);

        config.a(firstFilter);
    }

    private static void a(ht config, Map<String, ax> updatedInstanceValues,
            Map<String, Long> updatedApxsToPcxsMappingInEffect, List<jt> updatedActivatedPayloadBundles,
            ds records, e2 contextCore)
    {
        g8 bindingsFilter = new g8(updatedInstanceValues,
                updatedApxsToPcxsMappingInEffect, updatedActivatedPayloadBundles, contextCore);
        r7 workspaceFilter = new r7();
        g8._access$2102(bindingsFilter, workspaceFilter);

        rk cxEvaluator = new rk(records);
        g8._access$2202(bindingsFilter, cxEvaluator);

        config.a(new hw(bindingsFilter).a(cxEvaluator)
                .a(workspaceFilter));
    }

    private static boolean a(qp current, qp candidate)
    {
        return (current == null) ||
                (candidate.g().c() > current.g().c()) ||
                !(current.g() instanceof ht) ||
                !candidate.i().equals(current.i()) ||
                !candidate.b().equals(current.b());
    }

    public synchronized void a(vm callback)
    {
        b.add(callback);
    }

    private synchronized void a(final l newResults)
    {
        this.j.f().a(dm.d, new ow(this, newResults));
        f.a(s[16], b(), new Object[0]);
    }

    private synchronized void a()
    {
        this.j.f().a(dm.d, new o3(this));
    }

    private synchronized void a(final u8 oldSnapshot, final u8 newSnapshot, final vd processCallback)
    {
        this.j.f().a(dm.d, new ou(this, oldSnapshot, newSnapshot, processCallback));
    }

    final synchronized boolean j()
    {
        return h != p;
    }

    public synchronized qp g()
    {
        return h.a();
    }

    public synchronized Set<Long> f()
    {
        return o != null ? o.d() : Collections.<Long>emptySet();
    }

    public synchronized u8 i()
    {
        return o;
    }

    static void access$100(jv owner, hs currentExp, l cx, qp currentEvent, Set previousActiveIds, ds records)
    {
        owner.a(currentExp, cx, currentEvent, previousActiveIds, records);
    }

    static l8 access$200(hs currentExp, jj exclusions, l8 callback)
    {
        return a(currentExp, exclusions, callback);
    }

    static void access$500(jv owner, ht config, l cx, qp newState, Set previousActiveIds, ds records)
    {
        owner.a(config, cx, newState, previousActiveIds, records);
    }
}
