package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An access-ordered map that evicts the eldest entry once it is over capacity, unless that
 * entry is pinned.
 */
class EldestEvictingMap extends LinkedHashMap<Long, LogEntry> {
    final ConsoleLog consoleLog;
    EldestEvictingMap(final ConsoleLog consoleLog) {
        super(50, 0.5f, true);
        this.consoleLog = consoleLog;
    }

    @Override
    protected boolean removeEldestEntry(final java.util.Map.Entry<Long, LogEntry> eldest) {
        // check not pinned
        return size() > ConsoleLog.maxEntries && eldest.getValue().pinCount == 0;
    }
}
