/*
 * Tests whether the calling thread's looper is the main looper; a thread without a looper gets
 * false.
 */
package com.apptimize;

import android.os.Looper;

final class StateChecks {
    // Overrides are scheduled from the app's main thread only.
    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
