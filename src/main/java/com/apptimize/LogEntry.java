/*
 * A log message stamped with its creation time in milliseconds, plus a pin count that starts at
 * zero.
 */
package com.apptimize;

class LogEntry {
    final String message;
    final long time = System.currentTimeMillis();
    int pinCount;

    LogEntry(String message) {
        this.message = message;
    }
}
