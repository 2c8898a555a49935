package com.apptimize;

import java.util.List;
import java.util.Map;

// The results of one evaluation: the enrolled tests' records, the records of tests left, and a sequence number
class Identity {
    private final Map<Long, EventRecord> active;
    private final List<EventRecord> ended;
    private final long sequence;

    Identity(Map<Long, EventRecord> active, List<EventRecord> ended, long sequence) {
        this.active = active;
        this.ended = ended;
        this.sequence = sequence;
    }

    Map<Long, EventRecord> getId() {
        return active;
    }

    List<EventRecord> getCounter() {
        return ended;
    }

    long getSequence() {
        return sequence;
    }
}
