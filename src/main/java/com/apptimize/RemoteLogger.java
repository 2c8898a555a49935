/*
 * log keeps the line in a bounded queue and then, while a channel is set, drains the queue one
 * line per send; lines are taken under the class lock but sent outside it.
 */
package com.apptimize;

import android.util.Log;

import java.util.ArrayDeque;

// Keeps the latest log lines for the remote session once it has asked for them, and hands them to the link.
final class RemoteLogger {
    /**
     * At 500 lines, the oldest one is dropped for each new one.
     */
    static final int MAX_LINES = 500;
    static final ArrayDeque<String> lines = new ArrayDeque<>();
    // the editor link: it sends the lines while the stream is on and holds the latest ones otherwise
    static CommandChannel channel;
    private static boolean started;

    static synchronized void start() {
        started = true;
    }

    static void log(String level, String tag, String msg, Throwable throwable) {
        keep(level, tag, msg, throwable);
        CommandChannel link = channel;
        String line;
        while (link != null && (line = next()) != null) {
            link.sendUserAttribute(line); // the channel's one-line message, queued by enqueue
        }
    }

    private static synchronized String next() {
        return lines.pollFirst();
    }

    private static synchronized void keep(String level, String tag, String msg, Throwable throwable) {
        // Before start() nothing is kept, so nothing is sent.
        if (!started) {
            return;
        }
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        // The level, tag and message are joined by spaces, followed by the stack trace on a new
        // line when a throwable is given.
        lines.addLast(level + ' ' + tag + ' ' + msg + (throwable == null ? "" : '\n' + Log.getStackTraceString(throwable)));
    }
}
