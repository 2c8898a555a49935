/*
 * Keeps both stack texts as fields and also as map entries under watchedThreads and otherThreads,
 * so the object can be handled as a plain map.
 */
package com.apptimize;

import java.util.HashMap;

// Stacks of the watched threads and of all others, as reported for a blocked main thread.
class ThreadDump extends HashMap<String, Object> {
    final String watchedThreads;
    final String otherThreads;

    ThreadDump(String watchedThreads, String otherThreads) {
        this.watchedThreads = watchedThreads;
        this.otherThreads = otherThreads;
        put("watchedThreads", watchedThreads);
        put("otherThreads", otherThreads);
    }
}
