/*
 * get posts a lookup task through HookRegistry and reads the AtomicBoolean straight afterwards, so
 * the answer is false unless the task has already run by then.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class FeatureFlagSupplier extends DeferredValue<Boolean> {

    /* non-private*/ FeatureFlagSupplier(final String name, final ApptimizeOptions options) {
        super();
        // The flag name that FeatureFlagLookupTask looks up.
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean get() {
        final AtomicBoolean result = new AtomicBoolean(false);
        HookRegistry.post(new FeatureFlagLookupTask(this, result));
        return result.get();
    }

    /* non-private*/ final String name;

    /* non-private*/ final ApptimizeOptions options;
}
