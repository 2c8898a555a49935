/*
 * Holds everything the callback needs in final fields, so the call can be made later through
 * SdkTask's run; the reason reaches onUnenrolledInTest unchanged.
 */
package com.apptimize;

// Tells the listener the user left a test
class NotifyUnenrolledTask extends SdkTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    NotifyUnenrolledTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
                         ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
