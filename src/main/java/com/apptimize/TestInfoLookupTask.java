/*
 * Copies the current SDK instance's test infos into the shared reference. When there is no
 * instance, the reference is left as it was, so the caller sees its own initial value.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoLookupTask extends SdkTask {
    final OptionsTestInfoSupplier owner;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    TestInfoLookupTask(OptionsTestInfoSupplier owner, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getTestInfos());
        }
    }
}
