/*
 * Run as an SdkTask, looks up the owner's flag name in the running SDK's feature flags and writes
 * the answer into the shared AtomicBoolean.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class FeatureFlagLookupTask extends SdkTask {
    final FeatureFlagSupplier owner;
    final AtomicBoolean result;

    FeatureFlagLookupTask(FeatureFlagSupplier owner, AtomicBoolean result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            // Only a mapping to TRUE sets true; a missing name or a null value gives false. With
            // no SDK instance, the result stays untouched.
            result.set(Boolean.TRUE.equals(sdk.getExperimentManager().getFeatureFlags().get(owner.name)));
        }
    }
}
