/*
 * Reads the owner's variable through the SDK instance and stores it in the shared AtomicReference
 * for another thread to read; when no instance is set, the reference is left as it was.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVariableTask extends SdkTask {
    final ObjectVariableResolver owner;
    final AtomicReference<Object> result;

    ObjectVariableTask(ObjectVariableResolver owner, AtomicReference<Object> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getVariable(owner.apptimizeVar));
        }
    }
}
