/*
 * A single process-wide switch, false until some code sets it.
 */
package com.apptimize;

final class DebugConfig {
    static boolean enabled;
}
