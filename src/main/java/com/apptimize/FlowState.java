/*
 * Two process-wide static ints, zero until assigned and not synchronized.
 */
package com.apptimize;

class FlowState {
    static int level;
    static int count;
}
