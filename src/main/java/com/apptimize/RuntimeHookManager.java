package com.apptimize;

final class RuntimeHookManager {
    // hooked calls the current thread has entered and not yet left
    static final PendingTaskCounter pendingCounts = new PendingTaskCounter();

    static boolean hasPendingCounts() {
        return pendingCounts.isPending();
    }

    // Brackets reflective framework access: until stopEngine(), the thread counts as inside a hooked call.
    static void isEngineReady() {
        pendingCounts.enter();
    }

    static void stopEngine() {
        pendingCounts.exit();
    }

    static Object getStatus() {
        return hasPendingCounts();
    }
}
