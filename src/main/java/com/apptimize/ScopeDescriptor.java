/*
 * Describes a view scope as a map of its key, class name, container class name and index.
 */
package com.apptimize;

import java.util.HashMap;

// The identifying values of a view scope (key, class, containing class, index) as a value map
class ScopeDescriptor extends HashMap<String, Object> {
    /**
     * type must not be null, because its name is read; the container and the index are added only
     * when given.
     */
    ScopeDescriptor(String key, Class<?> type, Class<?> containerType, Integer index) {
        put("", key);
        put("", type.getName());
        if (containerType != null) {
            put("", containerType.getName());
        }
        if (index != null) {
            put("", index.longValue()); // as JsonUtils.unwrap reads a number back
        }
    }
}
