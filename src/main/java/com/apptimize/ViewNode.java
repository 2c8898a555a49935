/*
 * Mirrors one Android view inside a tree of nodes. It holds the view weakly and derives a RuleTree
 * by matching its parent's context against a scope made from the view class and its position. It
 * turns the matched entries into property overrides and writes them to the view. refreshState
 * rebuilds this node's state and then its children's, while applyState and a layout watcher push
 * overrides onto the view, and invoke reacts to property calls made outside those writes. When
 * ViewNodeFactory.loopGuard is true, the loops over children, events and entries stop after their
 * first item.
 */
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
public class ViewNode implements ViewTreeNode {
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

    /**
     * Held weakly so the node does not keep the view alive; each method that reads the view treats
     * a cleared reference as an empty result or a no-op.
     */
    private final WeakReference<View> viewRef;
    private final ViewNodeFactory factory;
    final BindingRegistry registry;
    private final ValueSink eventSink;
    private final MainThread mainThread;
    /**
     * Supplies both the context this node matches against and the scope chain it extends; attach
     * replaces it unless the node is frozen.
     */
    private VariantSource parent;
    /**
     * Index of the view within its parent group, or null for a root node; it is part of this
     * node's scope.
     */
    private Integer position;
    RuleTree state;
    /**
     * Rebuilt from the state by resolveOverrides and also handed to matching through
     * ViewMatchOptions in buildState.
     */
    Map<ViewProperty<?, ?, ?>, Object> valueOverrides;
    private List<ViewTreeNode> children;
    private boolean frozen = false;
    private Integer stateVersion = null;
    /**
     * View events of the latest state, which start and stop scan for the event types they handle.
     */
    private List<ViewEvent> pendingEvents = new ArrayList<ViewEvent>();
    /**
     * True while applyOverrides writes to the view, so invoke ignores property calls caused by
     * those writes.
     */
    boolean applying = false;
    /**
     * Keys whose invoke handling is in progress, which blocks re-entrant handling of the same key.
     */
    private Set<ViewProperty<?, ?, ?>> activeKeys = new HashSet<ViewProperty<?, ?, ?>>();

    public ViewNode(View view, VariantSource parent, Integer position, ViewNodeFactory factory) {
        this.viewRef = new WeakReference<View>(view);
        this.parent = parent;
        this.position = position;
        this.valueOverrides = new HashMap<ViewProperty<?, ?, ?>, Object>();
        this.factory = factory;
        this.registry = factory.registry();
        this.mainThread = factory.mainThread();
        this.eventSink = factory.sink();
        this.children = new ArrayList<ViewTreeNode>();
        this.state = RuleTree.empty();
        if (ViewNodeFactory.loopGuard) {
            InstanceCounter.count++;
        }
    }

    /**
     * State is refreshed before the children are collected, so the new child nodes see this node's
     * updated context.
     */
    @Override
    public void build() {
        refreshState();
        this.children = collectChildren();
    }

    /**
     * A frozen node keeps its original parent and position but still refreshes its state.
     */
    @Override
    public void attach(VariantSource parent, Integer position) {
        try {
            if (!this.frozen) {
                this.parent = parent;
                this.position = position;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        refreshState();
    }

    @Override
    public void freeze() {
        this.frozen = true;
    }

    /**
     * Matches the parent's context against this view's scope, passing the registry, the view and
     * the current overrides; a collected view gives an empty tree.
     */
    private RuleTree buildState() {
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return RuleTree.empty();
            }
            try {
                return this.parent.getContext().matchFlattened(createScope(view), new ViewMatchOptions(this.registry, view, this.valueOverrides));
            } catch (IllegalStateException e) {
                throw e;
            }
        } catch (IllegalStateException e2) {
            throw e2;
        }
    }

    @Override
    public void refreshState() {
        updateState(buildState());
    }

    /**
     * Does nothing when both the old and the new state are empty. Otherwise the new state is
     * stored first, because resolveOverrides reads it and the children's refresh reads it through
     * getContext. Enrollments then go to the sink, the view events are kept for start and stop,
     * and the layout watcher is registered. The log line runs before the assignment, so it records
     * the old state's event count.
     */
    private void updateState(RuleTree state) {
        try {
            if (!this.state.isEmpty() || !state.isEmpty()) {
                FileLogger.logValue(strings[14] + this.position + strings[16] + this.state.events().size(), this.viewRef.get());
                this.state = state;
                resolveOverrides();
                for (ViewTreeNode child : this.children) {
                    child.refreshState();
                    if (ViewNodeFactory.loopGuard) {
                        break;
                    }
                }
                // Reports the participation items of the new state to the sink as test enrollments
                // on each non-empty refresh.
                for (ParticipationItem event : this.state.events()) {
                    FileLogger.logObject(strings[15], event);
                    this.eventSink.enrollTest(event.payload());
                    if (ViewNodeFactory.loopGuard) {
                        break;
                    }
                }
                // The events are replaced rather than merged, so start and stop see only the
                // latest state's view events.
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

    /**
     * Creates nodes only for child views the factory supports, with this node as parent and the
     * group index as position, so skipped children leave gaps: with children A (supported), B (not
     * supported) and C (supported), the nodes get positions 0 and 2. A view that is not a group
     * yields an empty list.
     */
    protected List<ViewTreeNode> collectChildren() {
        List<ViewTreeNode> result = new ArrayList<ViewTreeNode>();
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
                        if (this.factory.supports(container.getChildAt(i)) || ViewNodeFactory.loopGuard) {
                            result.add(this.factory.create(container.getChildAt(i), this, i));
                        }
                        if (ViewNodeFactory.loopGuard) {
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

    /**
     * Replaces the children with fresh nodes, collects the new subtree into a set, then runs
     * applyState on the old children with that set. An old node that is also reachable from the
     * new subtree therefore does not write its overrides here, though its children are still
     * visited.
     */
    @Override
    public void rebuildChildren() {
        List<ViewTreeNode> sourceChildren = this.children;
        this.children = collectChildren();
        boolean guard = ViewNodeFactory.loopGuard;
        Set<VariantSource> ignored = new HashSet<VariantSource>();
        propagate(ignored);
        for (ViewTreeNode child : sourceChildren) {
            child.applyState(false, ignored);
            if (guard) {
                return;
            }
        }
    }

    /**
     * Adds descendants depth-first, but not this node itself.
     */
    @Override
    public void propagate(Set<VariantSource> ignored) {
        for (ViewTreeNode child : this.children) {
            ignored.add(child);
            child.propagate(ignored);
            if (ViewNodeFactory.loopGuard) {
                return;
            }
        }
    }

    /**
     * Describes the view, adds the registry's property list with current or overridden values, and
     * nests the children's JSON. A JSONException is wrapped in an IllegalStateException, and a
     * collected view yields an empty object.
     */
    private JSONObject buildJson() {
        this.mainThread.checkAccess();
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return new JSONObject();
            }
            try {
                JSONObject json = describeView(view);
                JSONArray elements = this.registry.describe(view);
                try {
                    attachValues(view, elements);
                    if (elements.length() == 0) {
                        Logger.info(logTag, strings[13] + view.getClass().getName());
                    }
                    JSONArray childJson = new JSONArray();
                    for (VariantSource child : this.children) {
                        childJson.put(child.toJson());
                        if (ViewNodeFactory.loopGuard) {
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

    // The state's property entries become this view's value overrides
    private void resolveOverrides() {
        View view = this.viewRef.get();
        // Cleared first so that properties absent from the new state lose their override.
        this.valueOverrides.clear();
        for (JsonEntry entry : this.state.getJsonEntries()) {
            // Entries whose name the registry cannot resolve for this view are dropped, and all
            // entries are dropped once the view is collected.
            ViewProperty<?, ?, ?> key = view == null ? null : this.registry.find(view, entry.getName());
            if (key != null) {
                this.valueOverrides.put(key, entry.getValue());
            }
        }
    }

    /**
     * Writes an overriding value in place of the item's reported value where one exists. A name
     * the registry cannot resolve gives a null key, which resolveOverrides never stores, so the
     * reported value is used.
     */
    private void attachValues(View view, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ViewProperty<?, ?, ?> key = this.registry.find(view, item.getString(strings[24]));
            Object currentValue;
            if (this.valueOverrides.containsKey(key) && !ViewNodeFactory.loopGuard) {
                currentValue = this.valueOverrides.get(key);
            } else {
                currentValue = item.get(strings[23]);
            }
            item.put(strings[25], currentValue);
            if (ViewNodeFactory.loopGuard) {
                break;
            }
        }
    }

    @Override
    public RuleTree getContext() {
        return this.state;
    }

    /**
     * Asks the parent for its list and appends this view's scope, so a node two levels below a
     * binder returns [binder scope, parent scope, own scope]. A collected view returns an empty
     * list, which drops the ancestors' scopes as well.
     */
    @Override
    public List<JsonValueMap> getRules() {
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return new ArrayList<JsonValueMap>();
            }
            try {
                List<JsonValueMap> scopes = this.parent.getRules();
                scopes.add(createScope(view));
                return scopes;
            } catch (IllegalStateException e) {
                throw e;
            }
        } catch (IllegalStateException e2) {
            throw e2;
        }
    }

    /**
     * The scope pairs the view class with this node's position, which is null for a root, under a
     * fixed key from the table.
     */
    protected JsonValueMap createScope(View view) {
        return MapUtils.create(view.getClass(), strings[18], this.position);
    }

    /**
     * Coordinates are the view's left and top plus ViewUtils.offset, so a left of 10 with an
     * offset x of 40 is written as 50; view groups also get ViewGroupInfo's description.
     */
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
            node.put(strings[4], ViewUtils.drawableState(view));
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

    /**
     * Lists one action for clickable views and none otherwise.
     */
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

    /**
     * A frozen node does nothing, not even for its children, unless ignoreFreeze is true. Children
     * are always called with ignoreFreeze false, so frozen descendants are skipped even when this
     * node was forced. Being in the guard set skips only this node's own writes; the children are
     * still visited.
     */
    @Override
    public void applyState(boolean ignoreFreeze, Set<VariantSource> guard) {
        try {
            if (!this.frozen || ignoreFreeze) {
                boolean loopGuard = ViewNodeFactory.loopGuard;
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

    /**
     * Writes the overrides that are not excluded, skipping a write when JsonUtils.jsonEquals finds
     * that the view already holds the value; if the comparison throws, the error is logged and the
     * value is written anyway. The applying flag is saved and restored in finally, so nested calls
     * keep the outer value.
     */
    private void applyOverrides(Collection<ViewProperty<?, ?, ?>> excluded) {
        boolean guard = ViewNodeFactory.loopGuard;
        this.mainThread.checkUpdate();
        View view = this.viewRef.get();
        try {
            if (view == null) {
                return;
            }
            boolean applyingSave = this.applying;
            this.applying = true;
            try {
                if (!this.valueOverrides.isEmpty()) {
                    for (Map.Entry<ViewProperty<?, ?, ?>, Object> entry : this.valueOverrides.entrySet()) {
                        ViewProperty key = entry.getKey();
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

    /**
     * The cast to T is erased, so a checked Throwable is thrown without a throws clause; the
     * return type lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Throws IllegalStateException off the main thread. It posts a later write of the key's
     * override only when the key has an override and the view is still alive; the view is captured
     * so that applyScheduled can tell whether the reference was cleared in between.
     */
    private void scheduleOverride(final ViewProperty<?, ?, ?> key) {
        try {
            if (!StateChecks.isMainThread()) {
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
                    this.mainThread.post(new Runnable() {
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

    /**
     * Runs later on the main thread and skips the write if the state has become empty or the view
     * reference no longer returns the captured view; the override is read at run time, so a
     * refresh in between changes the value written.
     */
    private void applyScheduled(ViewProperty key, View view) {
        if (this.state.isEmpty() || this.viewRef.get() != view) {
            return;
        }
        key.set(view, this.valueOverrides.get(key));
    }

    /**
     * Registers a global layout listener through mainThread.observe; on a layout change the
     * overrides are reapplied, except the keys the state reports as applied.
     */
    private void observeView() {
        final View view = this.viewRef.get();
        try {
            if (view == null) {
                return;
            }
            this.mainThread.observe(view, new LayoutWatcher<View>(view) {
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

    /**
     * Handles a call on a tracked property of the view. Calls made while applyOverrides is writing
     * are ignored, as are re-entrant calls for a key already being handled; otherwise the override
     * is posted again and the state refreshed. activeKeys is cleaned up in finally, so an
     * exception does not leave the key blocked.
     */
    @Override
    public void invoke(ViewProperty key, Method method) {
        try {
            if (!this.applying && !this.activeKeys.contains(key)) {
                try {
                    this.activeKeys.add(key);
                    if (DebugSettings.traceInvocations) {
                        InvocationTracer.trace(key, method);
                    }
                    scheduleOverride(key);
                    refreshState();
                } finally {
                    this.activeKeys.remove(key);
                }
            }
        } catch (IllegalStateException e2) {
            throw e2;
        }
    }

    /**
     * Enrolls the payloads of the pending view events whose type matches one table entry, then
     * starts the children.
     */
    @Override
    public void start() {
        boolean guard = ViewNodeFactory.loopGuard;
        for (ViewEvent event : this.pendingEvents) {
            if (event.type().equals(strings[22])) {
                this.eventSink.enrollTest(event.payload());
            }
            if (guard) {
                break;
            }
        }
        for (ViewTreeNode child : this.children) {
            child.start();
            if (guard) {
                break;
            }
        }
    }

    /**
     * Same walk as start, but it matches a different event type.
     */
    @Override
    public void stop() {
        boolean guard = ViewNodeFactory.loopGuard;
        for (ViewEvent event : this.pendingEvents) {
            if (event.type().equals(strings[17])) {
                this.eventSink.enrollTest(event.payload());
            }
            if (guard) {
                break;
            }
        }
        for (ViewTreeNode child : this.children) {
            child.stop();
            if (guard) {
                break;
            }
        }
    }

    /**
     * Returns the weak reference itself for subclasses, so callers must handle get returning null.
     */
    protected WeakReference<View> getViewRef() {
        return this.viewRef;
    }
}
