/*
 * Supplies an attribute value on demand: get posts an AttributeLookupTask, carrying this supplier
 * and an empty holder, to HookRegistry and returns the holder's contents afterward.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeSupplier extends DeferredValue<Object> {

    AttributeSupplier(final String attributeName) {
        super();
        this.attributeName = attributeName;
    }

    @Override
    public Object get() {
        final AtomicReference<Object> result = new AtomicReference<>(null);
        HookRegistry.post(new AttributeLookupTask(this, result));
        // Returns null if nothing was stored in the holder by the time post returns.
        return result.get();
    }

    /* non-private*/ final String attributeName;
}
