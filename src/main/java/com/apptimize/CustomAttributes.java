/*
 * Key checks and lookups read straight from getAttributes(); get gives null both for a missing key
 * and for a null value.
 */
package com.apptimize;

import java.util.Map;

public interface CustomAttributes {
    Map<String, Object> getAttributes();

    default boolean contains(String key) {
        return getAttributes().containsKey(key);
    }

    default Object get(String key) {
        return getAttributes().get(key);
    }
}
