/*
 * Keeps attribute values in a PrefixedValueStore, where each AttributeType acts as a key prefix.
 * Setting and reset act on one type at a time. The getters return either the whole view, one
 * type's values with the prefix stripped, or a filtered map.
 */
package com.apptimize;

import java.util.Map;

// The user's attribute values by AttributeType
public class AttributeStore {
    private final PrefixedValueStore values = new PrefixedValueStore();

    // true when a value changed
    boolean setAttributes(AttributeType type, Map<String, Object> attributes) {
        // The result comes from the store's putAll for this type's prefix.
        return values.putAll(type, attributes);
    }

    Object getAttribute(AttributeType type, String key) {
        return values.get(type, key);
    }

    void reset(AttributeType type) {
        // Only this type's keys are removed; the values of every other type stay.
        values.removeKeys(type);
    }

    Map<String, Object> getAttributes() {
        // Keys in this view keep their type prefix, for example "USER:age".
        return values.getView();
    }

    Map<String, Object> getUserAttributes() {
        return values.getUnprefixed(AttributeType.USER);
    }

    Map<String, Object> getUserProperties() {
        return values.getUnprefixed(AttributeType.PROPERTIES);
    }

    Map<String, Object> getAttributesForScope(EntryFilter filter) {
        // The filter decides which entries are kept; the store does the matching.
        return values.filter(filter);
    }

    Map<String, Object> getAttributesOfType(AttributeType type) {
        return values.getUnprefixed(type);
    }
}
