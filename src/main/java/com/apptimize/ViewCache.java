/*
 * Two maps under the same keys, one for views and one for rule paths, kept in step by remove. With
 * weak keys, an entry disappears once its key object is no longer reachable elsewhere; otherwise
 * entries stay until removed and keep insertion order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// The mirrored view tree and rule path of each tracked Activity, popup or hosted object.
class ViewCache<K> {
    private final Map<K, ViewBinder> views;
    private final Map<K, List<JsonValueMap>> rulePaths;

    ViewCache(boolean weakKeys) {
        views = weakKeys ? new WeakHashMap<K, ViewBinder>() : new LinkedHashMap<K, ViewBinder>();
        rulePaths = weakKeys ? new WeakHashMap<K, List<JsonValueMap>>() : new LinkedHashMap<K, List<JsonValueMap>>();
    }

    ViewBinder getView(K key) {
        return views.get(key);
    }

    void putView(K key, ViewBinder view) {
        views.put(key, view);
    }

    // The rule path stored for the key, else that of its mirrored view.
    List<JsonValueMap> getRulePath(K key) {
        List<JsonValueMap> path = rulePaths.get(key);
        ViewBinder view = views.get(key);
        // A stored path wins; with none, the view's rules are used; with neither, the result is
        // null.
        return path != null || view == null ? path : view.getRules();
    }

    void putRulePath(K key, List<JsonValueMap> path) {
        rulePaths.put(key, path);
    }

    Collection<ViewBinder> getViews() {
        // Returns a copy of the values.
        return new ArrayList<ViewBinder>(views.values());
    }

    Collection<K> getKeys() {
        // Keys with a view come first, in map order, followed by keys that have only a rule path;
        // the contains check keeps each key once.
        List<K> keys = new ArrayList<K>(views.keySet());
        for (K key : rulePaths.keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    void remove(K key) {
        views.remove(key);
        rulePaths.remove(key);
    }
}
