/*
 * Looks up a double variable on the running SDK, using the owner's name and default, and stores
 * the result in the shared reference; without an SDK instance the reference is left untouched.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableTask extends SdkTask {
    final DoubleVariableResolver owner;
    final AtomicReference<Double> result;

    DoubleVariableTask(DoubleVariableResolver owner, AtomicReference<Double> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getVariable(new ApptimizeVar<Double>(owner.varName, null, DoubleAttribute.class,
                    owner.defaultValue)));
        }
    }
}
