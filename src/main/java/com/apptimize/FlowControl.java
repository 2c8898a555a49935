/*
 * Two process-wide static booleans, false until something assigns them.
 */
package com.apptimize;

final class FlowControl {
    static boolean abort;
    static boolean flag;
}
