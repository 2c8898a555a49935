/*
 * Holds the listener and test info in final fields so the callback can run later as an SdkTask;
 * run passes the info straight to onEnrolledInTest.
 */
package com.apptimize;

// Tells the listener the user joined a test
class NotifyEnrolledTask extends SdkTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;

    NotifyEnrolledTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
                       ApptimizeTestInfo testInfo) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(testInfo);
    }
}
