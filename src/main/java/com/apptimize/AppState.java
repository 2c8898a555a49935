/*
 * Lists the four app states: INITIAL, ACTIVE, BACKGROUND_PENDING and FOREGROUND.
 */
package com.apptimize;

enum AppState {
    INITIAL, ACTIVE, BACKGROUND_PENDING, FOREGROUND
}
