package com.apptimize;

// The in-memory console: the latest messages, while a console is open.
final class ConsoleLog {
    static int maxEntries = 200;
    static volatile ConsoleLog output;

    final EldestEvictingMap entries = new EldestEvictingMap(this);
    private long nextId;

    static void log(String message) {
        ConsoleLog console = output;
        if (console != null) {
            console.add(message);
        }
    }

    static void print(String message) {
        log(message);
    }

    synchronized void add(String message) {
        entries.put(nextId++, new LogEntry(message));
    }
}
