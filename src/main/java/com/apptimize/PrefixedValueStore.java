/*
 * Keeps attribute values in one map whose keys are an attribute type's prefix joined directly to
 * the caller's key, so values of several types share the map. putAll, removeKeys, get and toJson
 * run synchronized on the store, and a detected change drops a cached read-only copy of the map.
 * getView rebuilds that copy lazily. getUnprefixed and filter iterate the copy outside the lock,
 * stripping prefixes or applying an EntryFilter, and return new read-only maps. fromJson and
 * fromUnprefixedJson build a store from JSON, and toJson writes the prefixed map back.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefixedValueStore {
    private Map<String, Object> values;
    private Map<String, Object> cachedView;
    
    private static String prefixKey(final AttributeType type, final String key) {
        return type.getPrefix() + key;
    }
    
    PrefixedValueStore() {
        this.cachedView = null;
        this.values = new HashMap<String, Object>();
    }
    
    private PrefixedValueStore(final Map<String, Object> values) {
        this.cachedView = null;
        this.values = new HashMap<String, Object>(values);
    }
    
    /**
     * Expects keys that already carry their prefixes, such as the output of toJson.
     */
    static PrefixedValueStore fromJson(final JSONObject json) throws JSONException {
        final Map<String, Object> map = JsonUtils.toMap(json);
        return new PrefixedValueStore(map);
    }
    
    /**
     * For JSON whose keys carry no prefix: every key is stored under AttributeType.DEFAULT.
     */
    static PrefixedValueStore fromUnprefixedJson(final JSONObject json) throws JSONException {
        final boolean abort = FlowControl.abort;
        final Map<String, Object> map = JsonUtils.toMap(json);
        final Map<String, Object> prefixed = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> pair : map.entrySet()) {
            prefixed.put(prefixKey(AttributeType.DEFAULT, pair.getKey()), pair.getValue());
            if (abort) {
                break;
            }
        }
        return new PrefixedValueStore(prefixed);
    }
    
    synchronized JSONObject toJson() {
        return new JSONObject(this.values);
    }
    
    /**
     * Returns true only if some entry was added, replaced or removed, and only then invalidates
     * the cached view. A null value deletes the key instead of storing null.
     */
    synchronized boolean putAll(final AttributeType type, final Map<String, Object> all) {
        final boolean abort = FlowControl.abort;
        boolean changed = false;
        for (final Map.Entry<String, Object> pair : all.entrySet()) {
            final String prefixedKey = prefixKey(type, pair.getKey());
            final Object unfiltered = pair.getValue();
            // Entries whose value already equals the stored one are skipped, so writing the same
            // map twice reports no change the second time.
            if (CommonUtils.areEqual(unfiltered, this.values.get(prefixedKey)) && !abort) {
                continue;
            }
            if (unfiltered == null) {
                this.values.remove(prefixedKey);
                if (abort) {
                    this.values.put(prefixedKey, unfiltered);
                }
            }
            else {
                this.values.put(prefixedKey, unfiltered);
            }
            changed = true;
            if (abort) {
                break;
            }
        }
        if (changed) {
            this.cachedView = null;
        }
        return changed;
    }
    
    synchronized void removeKeys(final AttributeType type) {
        final boolean abort = FlowControl.abort;
        boolean changed = false;
        // Removing through the iterator avoids ConcurrentModificationException while the map is
        // being scanned.
        final Iterator<Map.Entry<String, Object>> i = this.values.entrySet().iterator();
        while (i.hasNext()) {
            final Map.Entry<String, Object> pair = i.next();
            // A non-null result from getUnqualifiedKey marks the key as belonging to this type.
            if (type.getUnqualifiedKey(pair.getKey()) != null) {
                changed = (pair.getValue() != null);
                i.remove();
            }
            if (abort) {
                break;
            }
        }
        if (changed) {
            this.cachedView = null;
        }
    }
    
    synchronized Object get(final AttributeType type, final String unprefixedKey) {
        return this.values.get(prefixKey(type, unprefixedKey));
    }
    
    /**
     * Not synchronized itself: it reads the snapshot from getView, so later writes do not affect
     * the iteration. Keys for which getUnqualifiedKey returns null are dropped.
     */
    public Map<String, Object> getUnprefixed(final AttributeType type) {
        final boolean abort = FlowControl.abort;
        final Map<String, Object> rv = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> pair : this.getView().entrySet()) {
            final String unprefixed = type.getUnqualifiedKey(pair.getKey());
            if (unprefixed != null) {
                rv.put(unprefixed, pair.getValue());
            }
            if (abort) {
                break;
            }
        }
        return Collections.unmodifiableMap(rv);
    }
    
    public static EntryFilter createFilter() {
        return new DefaultEntryFilter();
    }
    
    /**
     * Like getUnprefixed, it iterates the snapshot without the lock, but it keeps the prefixed
     * keys of matching entries.
     */
    public Map<String, Object> filter(final EntryFilter filter) {
        final boolean abort = FlowControl.abort;
        final Map<String, Object> rv = new HashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : this.getView().entrySet()) {
            if (filter.matches(entry)) {
                rv.put(entry.getKey(), entry.getValue());
            }
            if (abort) {
                break;
            }
        }
        return Collections.unmodifiableMap(rv);
    }
    
    /**
     * The snapshot is copied only when absent, so repeated reads between writes share one copy,
     * and callers cannot modify it.
     */
    synchronized Map<String, Object> getView() {
        if (this.cachedView == null) {
            this.cachedView = Collections.unmodifiableMap(new HashMap<String, Object>(this.values));
        }
        return this.cachedView;
    }
}
