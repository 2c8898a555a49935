package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringValueResolver extends DeferredValue<String> {
    @Override
    public String get() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        HookRegistry.runTask(new StringValueResolveTask(this, result));
        return result.get();
    }
}
