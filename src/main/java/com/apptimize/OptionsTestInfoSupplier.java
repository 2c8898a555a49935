/*
 * Supplies the map of test info on demand by posting a TestInfoLookupTask, carrying this supplier
 * and a result holder, to HookRegistry and returning the holder's contents.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class OptionsTestInfoSupplier extends DeferredValue<Map<String, ApptimizeTestInfo>> {

    /* non-private*/ OptionsTestInfoSupplier(final ApptimizeOptions options) {
        super();
        this.options = options;
    }


    @Override
    public Map<String, ApptimizeTestInfo> get() {
        // The holder starts empty, so get returns null if nothing was stored before post returns.
        final AtomicReference<Map<String, ApptimizeTestInfo>> result = new AtomicReference<>(null);
        HookRegistry.post(new TestInfoLookupTask(this, result));
        return result.get();
    }

    /* non-private*/ final ApptimizeOptions options;
}
