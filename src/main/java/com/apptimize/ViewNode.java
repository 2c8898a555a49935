package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks a single view, builds child nodes for its children and applies value overrides to it.
 */
public class ViewNode implements RequestTarget {
    static final String logTag;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            // each character is XOR-ed with a value that repeats every five positions
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            strings[i] = new String(chars).intern();
        }
        logTag = ViewNode.class.getSimpleName();
    }

    private final WeakReference<View> viewRef;
    private final BindingFactory config;
    final BindingRegistry elementReader;
    private final ValueSink eventSink;
    private final MainThread lifecycle;
    private VariantSource source;
    private Integer position;
    RuleSet2 state;
    Map<BindingFactory2<?, ?, ?>, Object> valueOverrides;
    private List<RequestTarget> children;
    private boolean frozen = false;
    private Integer stateVersion = null;
    private List<ViewEvent> pendingEvents = new ArrayList<ViewEvent>();
    boolean applying = false;
    private Set<BindingFactory2<?, ?, ?>> activeKeys = new HashSet<BindingFactory2<?, ?, ?>>();

    public ViewNode(View view, VariantSource source, Integer position, BindingFactory config) {
        this.viewRef = new WeakReference<View>(view);
        this.source = source;
        this.position = position;
        this.valueOverrides = new HashMap<BindingFactory2<?, ?, ?>, Object>();
        this.config = config;
        this.elementReader = config.registry();
        this.lifecycle = config.settings();
        this.eventSink = config.sink();
        this.children = new ArrayList<RequestTarget>();
        this.state = RuleSet2.empty();
        if (BindingFactory.loopGuard) {
            int i = InstanceCounter.count + 1;
            InstanceCounter.count = i;
        }
    }

    @Override
    public void flush() {
        release();
        this.children = collectChildren();
    }

    @Override
    public void attach(VariantSource source, Integer position) {
        try {
            if (!this.frozen) {
                this.source = source;
                this.position = position;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        release();
    }

    @Override
    public void reset() {
        this.frozen = true;
    }

    private RuleSet2 buildState() {
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return RuleSet2.empty();
            }
            try {
                return this.source.getContext().matchFlattened(createScope(view), new ViewMatchOptions(this.elementReader, view, this.valueOverrides));
            } catch (IllegalStateException e) {
                throw e;
            }
        } catch (IllegalStateException e2) {
            throw e2;
        }
    }

    @Override
    public void release() {
        updateState(buildState());
    }

    private void updateState(RuleSet2 state) {
        try {
            if (!this.state.isEmpty() || !state.isEmpty()) {
                FileLogger.logValue(strings[14] + this.position + strings[16] + this.state.events().size(), this.viewRef.get());
                this.state = state;
                resolveOverrides();
                for (RequestTarget child : this.children) {
                    child.release();
                    if (BindingFactory.loopGuard) {
                        break;
                    }
                }
                for (ParticipationItem event : this.state.events()) {
                    FileLogger.logObject(strings[15], event);
                    this.eventSink.pushLong(event.payload());
                    if (BindingFactory.loopGuard) {
                        break;
                    }
                }
                this.pendingEvents = this.state.getViewEvents();
                observeView();
                this.stateVersion = state.version();
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    protected List<RequestTarget> collectChildren() {
        List<RequestTarget> result = new ArrayList<RequestTarget>();
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return result;
            }
            try {
                if (view instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) view;
                    int childCount = container.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        if (this.config.supports(container.getChildAt(i)) || BindingFactory.loopGuard) {
                            result.add(this.config.create(container.getChildAt(i), this, i));
                        }
                        if (BindingFactory.loopGuard) {
                            break;
                        }
                    }
                }
                return result;
            } catch (IllegalStateException e) {
                throw e;
            }
        } catch (IllegalStateException e2) {
            throw e2;
        }
    }

    @Override
    public void detach() {
        List<RequestTarget> sourceChildren = this.children;
        this.children = collectChildren();
        boolean guard = BindingFactory.loopGuard;
        Set<VariantSource> ignored = new HashSet<VariantSource>();
        propagate(ignored);
        for (RequestTarget child : sourceChildren) {
            child.applyState(false, ignored);
            if (guard) {
                return;
            }
        }
    }

    @Override
    public void propagate(Set<VariantSource> ignored) {
        for (RequestTarget child : this.children) {
            ignored.add(child);
            child.propagate(ignored);
            if (BindingFactory.loopGuard) {
                return;
            }
        }
    }

    private JSONObject buildJson() {
        this.lifecycle.checkAccess();
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return new JSONObject();
            }
            try {
                JSONObject json = describeView(view);
                JSONArray elements = this.elementReader.describe(view);
                try {
                    attachValues(view, elements);
                    if (elements.length() == 0) {
                        Logger.info(logTag, strings[13] + view.getClass().getName());
                    }
                    JSONArray childJson = new JSONArray();
                    for (VariantSource child : this.children) {
                        childJson.put(child.toJson());
                        if (BindingFactory.loopGuard) {
                            break;
                        }
                    }
                    json.put(strings[11], childJson);
                    json.put(strings[12], elements);
                    return json;
                } catch (IllegalStateException e) {
                    throw e;
                }
            } catch (IllegalStateException e2) {
                throw e2;
            }
        } catch (IllegalStateException e3) {
            throw e3;
        } catch (JSONException e4) {
            throw new IllegalStateException(e4);
        }
    }

    // The state's property entries become this view's value overrides (visual.md T9)
    private void resolveOverrides() {
        View view = this.viewRef.get();
        this.valueOverrides.clear();
        for (JsonEntry entry : this.state.getJsonEntries()) {
            BindingFactory2<?, ?, ?> key = view == null ? null : this.elementReader.find(view, entry.getName());
            if (key != null) {
                this.valueOverrides.put(key, entry.getValue());
            }
        }
    }

    private void attachValues(View view, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            BindingFactory2<?, ?, ?> key = this.elementReader.find(view, item.getString(strings[24]));
            Object currentValue;
            if (this.valueOverrides.containsKey(key) && !BindingFactory.loopGuard) {
                currentValue = this.valueOverrides.get(key);
            } else {
                currentValue = item.get(strings[23]);
            }
            item.put(strings[25], currentValue);
            if (BindingFactory.loopGuard) {
                break;
            }
        }
    }

    @Override
    public RuleSet2 getContext() {
        return this.state;
    }

    @Override
    public List<JsonValueMap> getRules() {
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return new ArrayList<JsonValueMap>();
            }
            try {
                List<JsonValueMap> scopes = this.source.getRules();
                scopes.add(createScope(view));
                return scopes;
            } catch (IllegalStateException e) {
                throw e;
            }
        } catch (IllegalStateException e2) {
            throw e2;
        }
    }

    protected JsonValueMap createScope(View view) {
        return MapUtils.create(view.getClass(), strings[18], this.position);
    }

    private JSONObject describeView(View view) throws JSONException {
        Point offset = ViewUtils.offset(view);
        JSONObject node = new JSONObject();
        try {
            node.put(strings[3], view.getLeft() + offset.x);
            node.put(strings[5], view.getClass().getName());
            node.put(strings[7], JsonValueMap.toJsonArray(getRules()));
            node.put(strings[0], getActions(view));
            node.put(strings[2], describeDetails(view));
            node.put(strings[6], view.getWidth());
            node.put(strings[9], view.getTop() + offset.y);
            node.put(strings[1], view.getHeight());
            node.put(strings[4], ViewUtils.attributes(view));
            if (view instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) view;
                node.put(strings[8], ViewGroupInfo.describe(container));
                return node;
            }
            return node;
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    private JSONObject describeDetails(View view) {
        return new ViewDetailsJson(this, view);
    }

    protected JSONArray getActions(View view) {
        JSONArray actions = new JSONArray();
        try {
            if (view.isClickable()) {
                actions.put(strings[10]);
                return actions;
            }
            return actions;
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public void applyState(boolean ignoreFreeze, Set<VariantSource> guard) {
        try {
            if (!this.frozen || ignoreFreeze) {
                boolean loopGuard = BindingFactory.loopGuard;
                if (!guard.contains(this)) {
                    applyWithoutFilter();
                }
                for (VariantSource child : this.children) {
                    child.applyState(false, guard);
                    if (loopGuard) {
                        return;
                    }
                }
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    private void applyWithoutFilter() {
        applyOverrides(Collections.emptySet());
    }

    private void applyOverrides(Collection<BindingFactory2<?, ?, ?>> excluded) {
        boolean guard = BindingFactory.loopGuard;
        this.lifecycle.checkUpdate();
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return;
            }
            boolean applyingSave = this.applying;
            this.applying = true;
            try {
                if (!this.valueOverrides.isEmpty()) {
                    for (Map.Entry<BindingFactory2<?, ?, ?>, Object> entry : this.valueOverrides.entrySet()) {
                        BindingFactory2 key = entry.getKey();
                        if (excluded.contains(key) && !guard) {
                            continue;
                        }
                        // the value is written unless it is known to be unchanged
                        boolean difference = true;
                        try {
                            if (JsonUtils.jsonEquals(key.get(view), entry.getValue())) {
                                difference = false;
                            }
                        } catch (SerializationException e) {
                            Logger.warningThrowable(logTag, strings[20] + key.name(), e);
                        } catch (JSONException e2) {
                            Logger.warningThrowable(logTag, strings[21] + key.name(), e2);
                        }
                        if (difference) {
                            key.set(view, entry.getValue());
                        }
                        if (guard) {
                            return;
                        }
                    }
                }
            } finally {
                this.applying = applyingSave;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private void scheduleOverride(final BindingFactory2<?, ?, ?> key) {
        try {
            if (!StateChecks.isReady()) {
                throw new IllegalStateException(strings[19]);
            }
            try {
                if (!this.valueOverrides.containsKey(key)) {
                    return;
                }
                final View view = this.viewRef.get();
                try {
                    if (view == null) {
                        return;
                    }
                    this.lifecycle.post(new Runnable() {
                        @Override
                        public void run() {
                            applyScheduled(key, view);
                        }
                    });
                } catch (IllegalStateException e) {
                    throw e;
                }
            } catch (IllegalStateException e2) {
                throw e2;
            }
        } catch (IllegalStateException e3) {
            throw e3;
        }
    }

    private void applyScheduled(BindingFactory2 key, View view) {
        if (this.state.isEmpty() || this.viewRef.get() != view) {
            return;
        }
        key.set(view, this.valueOverrides.get(key));
    }

    private void observeView() {
        final View view = this.viewRef.get();
        try {
            if (view == null) {
                return;
            }
            this.lifecycle.observe(view, new Settings3<View>(view) {
                @Override
                public void register(View target, ViewTreeObserver.OnGlobalLayoutListener listener) {
                    target.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                }

                @Override
                public void unregister(View target, ViewTreeObserver.OnGlobalLayoutListener listener) {
                    target.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }

                @Override
                public void onChanged(View target) {
                    ViewNode.this.applyOverrides(ViewNode.this.state.applied());
                }
            });
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public void invoke(BindingFactory2 key, Method method) {
        try {
            if (!this.applying && !this.activeKeys.contains(key)) {
                try {
                    this.activeKeys.add(key);
                    if (DebugSettings.traceInvocations) {
                        InvocationTracer.trace(key, method);
                    }
                    scheduleOverride(key);
                    release();
                } finally {
                    this.activeKeys.remove(key);
                }
            }
        } catch (IllegalStateException e2) {
            throw e2;
        }
    }

    @Override
    public void start() {
        boolean guard = BindingFactory.loopGuard;
        for (ViewEvent event : this.pendingEvents) {
            if (event.type().equals(strings[22])) {
                this.eventSink.pushLong(event.payload());
            }
            if (guard) {
                break;
            }
        }
        for (RequestTarget child : this.children) {
            child.start();
            if (guard) {
                break;
            }
        }
    }

    @Override
    public void stop() {
        boolean guard = BindingFactory.loopGuard;
        for (ViewEvent event : this.pendingEvents) {
            if (event.type().equals(strings[17])) {
                this.eventSink.pushLong(event.payload());
            }
            if (guard) {
                break;
            }
        }
        for (RequestTarget child : this.children) {
            child.stop();
            if (guard) {
                break;
            }
        }
    }

    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }
}
