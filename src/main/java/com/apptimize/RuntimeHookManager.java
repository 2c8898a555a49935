package com.apptimize;

final class RuntimeHookManager {
    // hooked calls the current thread has entered and not yet left
    static final PendingTaskCounter pendingCounts = new PendingTaskCounter();

    static boolean hasPendingCounts() {
        return pendingCounts.isPending();
    }

    static Object getStatus() {
        return hasPendingCounts();
    }
}
