/*
 * Holds whether storage is on; the field is volatile, so a change is seen across threads.
 */
package com.apptimize;

// The SDK's run configuration.
class RunConfig {
    volatile boolean storageEnabled = true;

    boolean isStorageEnabled() {
        return storageEnabled;
    }
}
