/*
 * Looks up a string variable through the running SDK and stores it in the shared reference that
 * the caller reads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVarLookupTask extends SdkTask {
    final StringVarSupplier owner;
    final AtomicReference<String> result;

    StringVarLookupTask(StringVarSupplier owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        // With no SDK instance the reference is left unchanged, so its reader sees whatever it
        // held before.
        if (sdk != null) {
            result.set(sdk.getVariable(new ApptimizeVar<String>(owner.varName, null, StringAttribute.class,
                    owner.defaultValue)));
        }
    }
}
