/*
 * Copies the running SDK's app id into the shared reference; with no SDK set up, the reference
 * keeps its value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppIdLookupTask extends SdkTask {
    final AppIdSupplier owner;
    final AtomicReference<String> result;

    AppIdLookupTask(AppIdSupplier owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // The volatile instance is read once, so the null check and the call use the same object.
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getAppId());
        }
    }
}
