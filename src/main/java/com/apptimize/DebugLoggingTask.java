/*
 * Logs a debug message, then gathers the counters for each enrolled test and hands the test IDs
 * and their counters together to the event tracker.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class DebugLoggingTask extends SdkTask {

    final ExperimentManager manager;
    final String debugMessage;

    DebugLoggingTask(ExperimentManager manager, String debugMessage) {
        this.manager = manager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run() {
        Logger.debug(ExperimentManager.TAG, "" + debugMessage);
        // Filled in the set's iteration order, so the n-th counters entry belongs to the n-th ID
        // the set yields, which is how recordEnrollments receives them paired.
        final List<Counters> records = new LinkedList<Counters>();

        final Set<Long> enrolledTestIds = manager.getEnrolledTestIds();
        for (Long testID : enrolledTestIds) {
            Counters record = manager.getCounters(testID);
            records.add(record);
        }

        manager.eventTracker.recordEnrollments(enrolledTestIds, records);
    }
}
