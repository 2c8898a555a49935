package com.apptimize;

import android.util.Log;

import java.util.ArrayDeque;

// Keeps the latest log lines for the remote session once it has asked for them.
final class RemoteLogger {
    static final int MAX_LINES = 500;
    static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static boolean started;

    static synchronized void start() {
        started = true;
    }

    static synchronized void log(String level, String tag, String msg, Throwable throwable) {
        if (!started) {
            return;
        }
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(level + ' ' + tag + ' ' + msg + (throwable == null ? "" : '\n' + Log.getStackTraceString(throwable)));
    }
}
