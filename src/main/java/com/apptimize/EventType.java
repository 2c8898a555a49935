/*
 * Event categories: the key is the constant's name, and the V3 prefix adds a colon, so SCREEN
 * gives "SCREEN:".
 */
package com.apptimize;

public enum EventType {
    CUSTOM,
    INTERNAL,
    SESSION,
    SCREEN,
    INTERACTION;

    String getKey() {
        return name();
    }

    // Prefix of the metric an event of this type counts
    String getV3Prefix() {
        return name() + ':';
    }
}
