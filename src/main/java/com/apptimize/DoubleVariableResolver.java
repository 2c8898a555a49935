/*
 * Reads a double variable on demand. get() seeds an AtomicReference with the default and passes
 * it, along with this resolver's name, default and options, to a DoubleVariableTask run through
 * HookRegistry. It then returns whatever the reference holds once runTask returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableResolver extends DeferredValue<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;
    DoubleVariableResolver(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }
    @Override
    public Double get() {
        // Seeding with the default means the caller gets the default back if the task leaves the
        // reference untouched.
        final AtomicReference<Double> result = new AtomicReference<>(defaultValue);
        HookRegistry.runTask(new DoubleVariableTask(this, result));
        return result.get();
    }
}
