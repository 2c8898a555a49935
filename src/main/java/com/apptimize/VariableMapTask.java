/*
 * Copies the current SDK instance's experiment data into the shared reference; with no instance,
 * the reference keeps its earlier value.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class VariableMapTask extends SdkTask {
    final VariableMapLoader owner;
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    VariableMapTask(VariableMapLoader owner, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getExperimentData());
        }
    }
}
