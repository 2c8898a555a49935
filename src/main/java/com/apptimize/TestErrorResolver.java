/*
 * Fetches a test-related error on demand. get() starts with an empty reference, lets a
 * TestErrorTask run through HookRegistry fill it, and returns the exception rather than throwing
 * it. The result is null if the task stores nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorResolver extends DeferredValue<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;
    TestErrorResolver(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException get() {
        final AtomicReference<RuntimeException> result = new AtomicReference<>();
        HookRegistry.runTask(new TestErrorTask(this, result));
        return result.get();
    }
}
