/*
 * Passes messages to ConsoleLog. logWithArg appends the number as decimal text, so "n=" and 5 give
 * "n=5".
 */
package com.apptimize;

// Test-enrollment messages for the in-memory console
final class HostLogger {
    static void log(String message) {
        ConsoleLog.log(message);
    }

    static void logWithArg(String message, long value) {
        ConsoleLog.log(message + value);
    }
}
