package com.apptimize;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class DebugLoggingTask extends Callback3 {

    final ExperimentManager manager;
    final String debugMessage;

    DebugLoggingTask(ExperimentManager manager, String debugMessage) {
        this.manager = manager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run() {
        ApptimizeLogger.debug(ExperimentManager.TAG, "" + debugMessage);
        final List<Object> records = new LinkedList<Object>();

        final Set<Long> enrolledTestIds = manager.getEnrolledTestIds();
        for (Long testID : enrolledTestIds) {
            Object record = ExperimentManager.buildTestRecord(manager, testID);
            records.add(record);
            if(BuildFlags.debug) {
                break;
            }
        }

        manager.eventTracker.addEvents(manager.getEnrolledTestIds(), records);
    }
}
