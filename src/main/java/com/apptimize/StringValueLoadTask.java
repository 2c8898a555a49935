package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringValueLoadTask extends SdkTask {
    final StringValueLoader owner;
    final AtomicReference<String> result;

    StringValueLoadTask(StringValueLoader owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getDeviceKey());
        }
    }
}
