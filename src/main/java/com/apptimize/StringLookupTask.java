package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringLookupTask extends SdkTask {
    final StringSupplier owner;
    final AtomicReference<String> result;

    StringLookupTask(StringSupplier owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getSessionId());
        }
    }
}
