/*
 * Anchors a view-node tree to a root: an activity's root view, a popup's view or an arbitrary
 * object's view, each identified by a scope built through ScopeCache. The given RuleTree is ranked
 * against that scope and kept as the context the root node matches against, and the root node is
 * created with this binder as parent and no position. Later changes arrive through update or
 * setState, which rerank the state and refresh the tree.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Root of a node tree for an activity, a hosted component or an arbitrary object.
 */
public class ViewBinder implements VariantSource {
    private static final String logTag;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            // each character is XOR-ed with a value that repeats every five positions
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            strings[i] = new String(chars).intern();
        }
        logTag = ViewBinder.class.getSimpleName();
    }

    public final ViewTreeNode node;
    private JsonValueMap scope;
    private RuleTree state;

    @Override
    public RuleTree getContext() {
        return this.state;
    }

    /**
     * Adds the root node to the set before recursing, so a ViewNode.applyState given this set
     * skips the root's own writes.
     */
    @Override
    public void propagate(Set<VariantSource> guard) {
        guard.add(this.node);
        this.node.propagate(guard);
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    private JSONObject buildJson() {
        return this.node.toJson();
    }

    /**
     * Returns a new one-element list that ViewNode.getRules appends to, so a node's scope chain
     * under this binder starts with this binder's scope.
     */
    @Override
    public List<JsonValueMap> getRules() {
        List<JsonValueMap> scopes = new ArrayList<JsonValueMap>();
        scopes.add(getScope());
        return scopes;
    }

    private JsonValueMap getScope() {
        return this.scope;
    }

    /**
     * Order matters: the scope is set before resolveState reads it, and the state is resolved
     * before the root node is created and refreshed, because ViewNode.buildState reads this
     * binder's context through getContext.
     */
    private ViewBinder(JsonValueMap scope, View view, RuleTree state, ViewNodeFactory factory) {
        factory.mainThread().checkAccess();
        this.scope = scope;
        this.state = resolveState(state);
        this.node = factory.create(view, this, null);
        this.node.refreshState();
    }

    public static ViewBinder forActivity(Activity activity, RuleTree state, ViewNodeFactory factory) {
        return new ViewBinder(ScopeCache.of(strings[2], activity.getClass(), null), ViewUtils.rootView(activity), state, factory);
    }

    public static ViewBinder forPopup(PopupHandle popup, Activity activity, View view, RuleTree state, ViewNodeFactory factory) {
        return new ViewBinder(ScopeCache.of(strings[1], popup.getPopup().getClass(), activity.getClass()), view, state, factory);
    }

    /**
     * The root node is frozen, so later attach calls keep its parent and position, and applyState
     * on it acts only when ignoreFreeze is true.
     */
    public static ViewBinder forObject(Object root, View view, Integer idx, RuleTree state, ViewNodeFactory factory) {
        ViewBinder b = new ViewBinder(ScopeCache.of(strings[0], root.getClass(), null, idx), view, state, factory);
        b.node.freeze();
        return b;
    }

    private RuleTree resolveState(RuleTree state) {
        return state.rankMatches(getScope(), new ComparisonOptions());
    }

    /**
     * The scope is replaced first so that setState ranks the new state against the new scope.
     */
    public void update(JsonValueMap scope, RuleTree state) {
        this.scope = scope;
        setState(state);
    }

    @Override
    public void applyState(boolean ignoreFreeze, Set<VariantSource> guard) {
        this.node.applyState(ignoreFreeze, guard);
    }

    public void setState(RuleTree state) {
        this.state = resolveState(state);
        this.node.refreshState();
    }
}
