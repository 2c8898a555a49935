/*
 * Stores in the shared reference the instance that ApptimizeVarRegistry.findOrAdd returns for the
 * owner's variable; the raw-type call needs the unchecked suppression.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarLookupTask extends SdkTask {
    final VarSupplier owner;
    final AtomicReference<ApptimizeVar> result;

    VarLookupTask(VarSupplier owner, AtomicReference<ApptimizeVar> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        result.set(ApptimizeVarRegistry.findOrAdd(owner.apptimizeVar));
    }
}
