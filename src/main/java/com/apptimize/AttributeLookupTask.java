/*
 * Reads an attribute by the owner's name from the running SDK instance and stores it in the shared
 * reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeLookupTask extends SdkTask {
    final AttributeSupplier owner;
    final AtomicReference<Object> result;

    AttributeLookupTask(AttributeSupplier owner, AtomicReference<Object> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        // When no SDK instance exists, the reference is left untouched, so whoever waits on it
        // sees its earlier value.
        if (sdk != null) {
            result.set(sdk.getAttribute(owner.attributeName));
        }
    }
}
