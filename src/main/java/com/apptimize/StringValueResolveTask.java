package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringValueResolveTask extends SdkTask {
    final StringValueResolver owner;
    final AtomicReference<String> result;

    StringValueResolveTask(StringValueResolver owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getAppId());
        }
    }
}
