/*
 * Returns null unless the key lookup task has filled in the reference by the time runTask returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppKeySupplier extends DeferredValue<String> {
    @Override
    public String get() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        HookRegistry.runTask(new AppKeyLookupTask(this, result));
        return result.get();
    }
}
