/*
 * Fetches the service Messenger from the Apptimize messenger host at the moment get is called,
 * logging an error when none is available.
 */
package com.apptimize;

import android.os.Messenger;

/**
 * Lazily resolves the service {@link android.os.Messenger}.
 */
class MessengerSupplier extends DeferredValue<Messenger> {
    MessengerSupplier(ApptimizeService service) {
        super();
        this.service = service;
    }

    @Override
    public Messenger get() {
        final Messenger resolved = Apptimize.getMessengerHost().getMessenger();
        // A missing Messenger is logged under the service tag but still returned as null, so
        // callers must handle null.
        if (resolved == null) {
            Logger.error(ApptimizeService.TAG, TAG);
        }
        return resolved;
    }

    /* non-private*/ final ApptimizeService service;

    private static final String TAG = "".intern();
}
