/*
 * Four states, NONE, RESUMED, BACKGROUND and STARTED, in that ordinal order.
 */
package com.apptimize;

enum Visibility {
    NONE, RESUMED, BACKGROUND, STARTED
}
