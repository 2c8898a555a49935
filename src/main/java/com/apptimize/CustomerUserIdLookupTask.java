/*
 * Reads the customer user id from the running SDK into a shared reference; when Apptimize.instance
 * is null the reference keeps whatever it held.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class CustomerUserIdLookupTask extends SdkTask {
    final CustomerUserIdSupplier owner;
    final AtomicReference<String> result;

    CustomerUserIdLookupTask(CustomerUserIdSupplier owner, AtomicReference<String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeInternal sdk = Apptimize.instance;
        if (sdk != null) {
            result.set(sdk.getCustomerUserId());
        }
    }
}
