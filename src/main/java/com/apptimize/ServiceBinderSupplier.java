/*
 * Supplies the IBinder of the service's messenger, read fresh from the ApptimizeService on every
 * get() rather than cached.
 */
package com.apptimize;

import android.os.IBinder;

class ServiceBinderSupplier extends DeferredValue<IBinder> {
    final ApptimizeService service;
    ServiceBinderSupplier(ApptimizeService service) { this.service = service; }
    @Override
    public IBinder get() {
        return this.service.messenger.getBinder();
    }
}
