/*
 * create builds a view's scope through ScopeCache.of with null as its third argument, and validate
 * throws IllegalArgumentException for any map holding a non-string key or a value outside the
 * plain JSON types.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

final class MapUtils {
    // The scope of a view: its class and its index in its parent.
    static JsonValueMap create(Class<?> type, String key, Integer position) {
        return ScopeCache.of(key, type, null, position);
    }

    // Every key is a string and every value a plain JSON value (as JsonUtils.unwrap gives them).
    static void validate(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Nested lists and maps are accepted without checking their contents; the exception
            // message is the failing entry as text.
            if (!(entry.getKey() instanceof String) || !(value == null || value instanceof String
                    || value instanceof Number || value instanceof Boolean || value instanceof List
                    || value instanceof Map)) {
                throw new IllegalArgumentException(String.valueOf(entry));
            }
        }
    }
}
