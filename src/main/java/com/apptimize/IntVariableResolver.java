/*
 * Reads an int variable on demand. get() seeds an AtomicInteger with the default, lets an
 * IntVariableTask run through HookRegistry write into it, and returns the value held once runTask
 * returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableResolver extends DeferredValue<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;
    IntVariableResolver(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer get() {
        // The AtomicInteger is a mutable slot the task can set; the default survives if the task
        // never sets it.
        final AtomicInteger result = new AtomicInteger(defaultValue);
        HookRegistry.runTask(new IntVariableTask(this, result));
        return result.get();
    }
}
