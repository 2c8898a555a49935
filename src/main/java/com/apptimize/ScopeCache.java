/*
 * Hands out one JsonValueMap per distinct key, type, container type and index, built from a
 * ScopeDescriptor on the first request. Later requests return the same instance for as long as it
 * stays in the bounded cache.
 */
package com.apptimize;

public class ScopeCache {

    /**
     * The same as the four-argument form with no index.
     */
    public static JsonValueMap of(String key, Class<?> type,
                                      Class<?> containerType)
    {
        return of(key, type, containerType, null);
    }

    public static JsonValueMap of(String key, Class<?> type,
                                   Class<?> containerType, Integer index)
    {
        // key and type are required; containerType and index may be null.
        if (key == null) {
            throw new IllegalStateException(messages[1]);
        }
        if (type == null) {
            throw new IllegalStateException(messages[0]);
        }
        CacheKey cacheKey = new CacheKey(key, type, containerType, index);
        JsonValueMap scope = cache.get(cacheKey);
        if (scope == null) {
            scope = new JsonValueMap(new ScopeDescriptor(key, type, containerType, index));
            cache.put(cacheKey, scope);
        }

        return scope;
    }

    /**
     * Past 10,000 entries the least recently used one is evicted, and a later request builds a
     * fresh instance.
     */
    private static final SizedCache<CacheKey, JsonValueMap> cache = new SizedCache<>(10000);

    private static final String[] messages = {"", ""};
}
