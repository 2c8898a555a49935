/*
 * Gets the customer user id by posting a lookup task through HookRegistry, returning whatever that
 * task stored by the time post returns, otherwise null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class CustomerUserIdSupplier extends DeferredValue<String> {

    /* non-private*/ CustomerUserIdSupplier() {
        super();
    }


    @Override
    public String get() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        HookRegistry.post(new CustomerUserIdLookupTask(this, result));
        return result.get();
    }
}
