/*
 * Reads an integer variable through the running SDK instance and stores it in the shared
 * AtomicInteger. With no instance, the result is left as the caller set it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableTask extends SdkTask {
    final IntVariableResolver owner;
    final AtomicInteger result;

    IntVariableTask(IntVariableResolver owner, AtomicInteger result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getVariable(new ApptimizeVar<Integer>(owner.varName, null, IntegerAttribute.class,
                    owner.defaultValue)));
        }
    }
}
