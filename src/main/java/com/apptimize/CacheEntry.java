/*
 * Pairs a stored file's time with its text; the Date is kept by reference, not copied.
 */
package com.apptimize;

import java.util.Date;

// A stored file's last write time and text.
class CacheEntry {
    private final Date timestamp;
    private final String content;

    CacheEntry(Date timestamp, String content) {
        this.timestamp = timestamp;
        this.content = content;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getContent() {
        return content;
    }
}
