package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanLookupTask extends SdkTask {
    final BooleanSupplier owner;
    final AtomicBoolean result;

    BooleanLookupTask(BooleanSupplier owner, AtomicBoolean result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(Boolean.TRUE.equals(sdk.getStore().getFeatureFlags().get(owner.name)));
        }
    }
}
