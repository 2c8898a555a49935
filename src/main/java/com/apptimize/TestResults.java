/*
 * A holder for one result: the active records keyed by a Long, the ended records in list order,
 * and the sequence number. The map and the list are returned as passed in, not copied, so whoever
 * changes them changes the result.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// The results of one evaluation: the enrolled tests' records, the records of tests left, and a sequence number
class TestResults {
    private final Map<Long, EventRecord> active;
    private final List<EventRecord> ended;
    private final long sequence;

    TestResults(Map<Long, EventRecord> active, List<EventRecord> ended, long sequence) {
        this.active = active;
        this.ended = ended;
        this.sequence = sequence;
    }

    Map<Long, EventRecord> getActiveRecords() {
        return active;
    }

    List<EventRecord> getEndedRecords() {
        return ended;
    }

    long getSequence() {
        return sequence;
    }
}
