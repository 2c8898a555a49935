/*
 * Process-wide debug switches in plain static fields, all false by default.
 */
package com.apptimize;

final class DebugSettings {
    static boolean enabled;
    static boolean verboseLogging;
    static boolean traceInvocations;
    static boolean useAlternateStorage;
}
