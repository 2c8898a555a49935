/*
 * notifyChanged adds one to a static count that starts at zero.
 */
package com.apptimize;

// Opaque counter: nothing reads it.
class Tracker {
    static int changes;

    static void notifyChanged() {
        changes++;
    }
}
