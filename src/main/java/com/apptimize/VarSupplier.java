/*
 * Resolves an ApptimizeVar on demand by posting a VarLookupTask, carrying this supplier and a
 * result holder, to HookRegistry and returning whatever it stores.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarSupplier extends DeferredValue<ApptimizeVar> {

    /* non-private*/ VarSupplier(final ApptimizeVar apptimizeVar) {
        super();
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ApptimizeVar get() {
        // Starts empty, so get returns null when the task stores nothing.
        final AtomicReference<ApptimizeVar> result = new AtomicReference<>(null);
        HookRegistry.post(new VarLookupTask(this, result));
        return result.get();
    }

    /* non-private*/ final ApptimizeVar apptimizeVar;
}
