/*
 * A new ThreadLocal empties every thread's cached stacks at once, because the old per-thread
 * values are no longer reached.
 */
package com.apptimize;

// Drops the stacks CallerStackChecker cached while the context was ready.
class StackCacheListener {
    private final CallerStackChecker checker;

    StackCacheListener(CallerStackChecker checker) {
        this.checker = checker;
    }

    void onReadyChanged() {
        checker.stackTraceCache = new ThreadLocal<>();
    }
}
