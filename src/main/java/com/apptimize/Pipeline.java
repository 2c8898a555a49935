package com.apptimize;

// The SDK's run configuration.
class Pipeline {
    volatile boolean storageEnabled = true;

    boolean isStorageEnabled() {
        return storageEnabled;
    }
}
