/*
 * The result starts null and stays so unless the lookup task has set it by the time runTask
 * returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppIdSupplier extends DeferredValue<String> {
    @Override
    public String get() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        HookRegistry.runTask(new AppIdLookupTask(this, result));
        return result.get();
    }
}
