/*
 * An Android bound service that builds the SDK's Messenger when the service is created and hands
 * out a binder only once that Messenger exists.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

// The SDK's bound service: a client binding to it gets the binder of the SDK's Messenger in this process.
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new MessengerSupplier(this).get();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so a null messenger here means MessengerSupplier gave none,
        // and the binding client then gets null.
        return messenger == null ? null : new ServiceBinderSupplier(this).get();
    }
}
