/*
 * Access order, set by the third constructor argument, makes reads count as use. removeEldestEntry
 * runs after each insertion, so the size stays at most maxSize.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

// A map that drops its least recently used entry beyond a size
class SizedCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    SizedCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
