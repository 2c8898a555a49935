/*
 * Holds a volatile app key; key() gives null until something sets it.
 */
package com.apptimize;

final class KeyRegistry {
    static volatile String appKey;

    static String key() {
        return appKey;
    }
}
