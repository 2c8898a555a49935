package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringSupplier extends DeferredValue<String> {

    /* non-private*/ StringSupplier() {
        super();
    }


    @Override
    public String get() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        HookRegistry.post(new StringLookupTask(this, result));
        return result.get();
    }
}
