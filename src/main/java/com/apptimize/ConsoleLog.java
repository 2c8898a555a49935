/*
 * Collects console messages only while output is set: log() forwards to the current instance,
 * which stores each message under a rising id and also writes it to the logger.
 */
package com.apptimize;

// The in-memory console (open in test mode): the latest messages, each also written to the log.
final class ConsoleLog {
    static int maxEntries = 200;
    static volatile ConsoleLog output;

    final EldestEvictingMap entries = new EldestEvictingMap(this);
    private long nextId;

    static void log(String message) {
        // The volatile field is read once, so a console cleared by another thread between the
        // check and the call is still used for this message.
        ConsoleLog console = output;
        // With no console, messages are dropped and not logged either.
        if (console != null) {
            console.add(message);
        }
    }

    static void print(String message) {
        log(message);
    }

    synchronized void add(String message) {
        entries.put(nextId++, new LogEntry(message));
        Logger.infoTagged(ConsoleLog.class.getSimpleName(), message);
    }
}
