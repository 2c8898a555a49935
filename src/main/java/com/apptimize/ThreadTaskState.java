/*
 * Carries a mutable depth counter that starts at zero.
 */
package com.apptimize;

class ThreadTaskState {
    int depth;

    ThreadTaskState(PlaceholderMarker tag) {
    }
}
