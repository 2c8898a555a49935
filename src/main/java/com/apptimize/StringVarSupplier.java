/*
 * Looks up a string variable on demand: get posts a StringVarLookupTask, carrying this supplier
 * and a result holder, to HookRegistry, and the task can read the variable name, default and
 * options from the supplier's fields.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVarSupplier extends DeferredValue<String> {

    /* non-private*/ StringVarSupplier(
            final String defaultValue,
            final String varName,
            final ApptimizeOptions options) {
        super();
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String get() {
        // Seeding the holder with defaultValue means get returns the default whenever the task
        // stores nothing before post returns.
        final AtomicReference<String> result = new AtomicReference<>(defaultValue);
        HookRegistry.post(new StringVarLookupTask(this, result));
        return result.get();
    }

    /* non-private*/ final String defaultValue;

    /* non-private*/ final String varName;

    /* non-private*/ final ApptimizeOptions options;
}
