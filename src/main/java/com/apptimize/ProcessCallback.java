/*
 * The source passed to onProcessSwitch for a new snapshot.
 */
package com.apptimize;

// Where a new enrollment snapshot came from
enum ProcessCallback {
    LOCAL,
    REPLAYED
}
