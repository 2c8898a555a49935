/*
 * Builds a StrictMode thread policy that permits unbuffered I/O; lint's NewApi check is
 * suppressed, so callers must confirm the platform supports it.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.os.StrictMode;

class StrictModeHelper {

    @SuppressLint("NewApi")
    public static StrictMode.ThreadPolicy permissivePolicy() {
        return new StrictMode.ThreadPolicy.Builder()
                .permitUnbufferedIo()
                .build();
    }
}
