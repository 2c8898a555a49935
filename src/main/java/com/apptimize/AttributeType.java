/*
 * A namespace's prefix is its constant name followed by a colon, for example "USER:".
 */
package com.apptimize;

// The namespaces of attribute values; a stored key is the namespace prefix followed by the key.
public enum AttributeType {
    DEFAULT,
    USER,
    PROPERTIES,
    CUSTOM,
    PARTICIPATION,
    USER_STATE,
    USER_HISTORY,
    USER_TARGETING,
    USER_CACHE;

    String getPrefix() {
        return name() + ':';
    }

    // The key without this namespace's prefix, or null when the key is in another namespace.
    String getUnqualifiedKey(String prefixedKey) {
        String prefix = getPrefix();
        // With USER, the key "USER:age" gives "age" and "CUSTOM:age" gives null; a null key throws
        // NullPointerException.
        return prefixedKey.startsWith(prefix) ? prefixedKey.substring(prefix.length()) : null;
    }
}
