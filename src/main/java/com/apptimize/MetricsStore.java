/*
 * Every change runs under the object's lock and installs a fresh TestResults rather than editing
 * the old one, so results already handed out stay as they were. Metric changes reach only the
 * records of tests passed to markTestEnrolled.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The results of the running tests: the TestResults whose records hold, per active test the user was enrolled in,
// the sums and set values of each metric. Every change gives a new TestResults with the next sequence number;
// getSequence() is the sequence last posted.
class MetricsStore {
    private final Set<Long> enrolledTestIds = new HashSet<>();
    private TestResults results = new TestResults(new HashMap<Long, EventRecord>(), new ArrayList<EventRecord>(), 0L);
    /**
     * Highest sequence given to markSent; 0 until then.
     */
    private long sentSequence;

    synchronized TestResults getResults() {
        return results;
    }

    synchronized long getSequence() {
        return sentSequence;
    }

    // Results of a new evaluation; records of tests already here keep their current values
    synchronized void setResults(Map<Long, EventRecord> active, List<EventRecord> ended) {
        Map<Long, EventRecord> records = new HashMap<>();
        for (Map.Entry<Long, EventRecord> entry : active.entrySet()) {
            records.put(entry.getKey(), current(entry.getValue()));
        }
        List<EventRecord> endedRecords = new ArrayList<>();
        for (EventRecord record : ended) {
            endedRecords.add(current(record));
        }
        // Each evaluation bumps the sequence, for example from 4 to 5.
        results = new TestResults(records, endedRecords, results.getSequence() + 1);
    }

    private EventRecord current(EventRecord record) {
        // Only active records are searched by test id; a match is merged through
        // EventRecord.update with the new record's test.
        EventRecord current = results.getActiveRecords().get(record.test.getTestId());
        return current != null ? EventRecord.update(record.test, current) : record;
    }

    synchronized void markTestEnrolled(long testId) {
        enrolledTestIds.add(testId);
    }

    synchronized void addValue(String name, double value) {
        change(name, value, true);
    }

    synchronized void setValue(String name, double value) {
        change(name, value, false);
    }

    private void change(String name, double value, boolean add) {
        Map<Long, EventRecord> records = new HashMap<>();
        for (Map.Entry<Long, EventRecord> entry : results.getActiveRecords().entrySet()) {
            EventRecord record = entry.getValue();
            // Records of tests not enrolled are copied over unchanged.
            if (enrolledTestIds.contains(entry.getKey())) {
                Map<String, Object> values = new HashMap<>(record.attributes);
                Object old = values.get(name);
                // Adding to a held number sums the two, so 2.0 plus 3.0 gives 5.0; when no number
                // is held, or for setValue, the value replaces the old one. The attributes are
                // copied, so the old record stays unchanged.
                values.put(name, add && old instanceof Number ? ((Number) old).doubleValue() + value : value);
                record = new EventRecord(record.test, values);
            }
            records.put(entry.getKey(), record);
        }
        results = new TestResults(records, results.getEndedRecords(), results.getSequence() + 1);
    }

    // These results were posted: ended tests' records posted are not sent again
    synchronized void markSent(TestResults sent) {
        // max keeps the sent sequence from going back if an older result is marked after a newer
        // one.
        sentSequence = Math.max(sentSequence, sent.getSequence());
        List<EventRecord> ended = new ArrayList<>(results.getEndedRecords());
        // Ended records added after that snapshot stay to be sent; the sequence is not bumped.
        ended.removeAll(sent.getEndedRecords());
        results = new TestResults(results.getActiveRecords(), ended, results.getSequence());
    }

    // Holds nothing to release: the results live in memory only
    void stop() {
    }
}
