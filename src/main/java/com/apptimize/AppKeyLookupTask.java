/*
 * Copies the running SDK's app key into the shared reference; when no SDK is set up, nothing is
 * written.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AppKeyLookupTask extends SdkTask {
    final AppKeySupplier owner;
    final AtomicReference<String> result;

    AppKeyLookupTask(AppKeySupplier owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // One read of the volatile field keeps the check and the call on the same object.
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getAppKey());
        }
    }
}
