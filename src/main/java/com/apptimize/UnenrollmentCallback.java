/*
 * Forwards each enrollment, and each unenrollment with its reason, to the ExperimentManager
 * unchanged; it holds no state of its own.
 */
package com.apptimize;

class UnenrollmentCallback implements EnrollmentListener {
    final ExperimentManager manager;

    UnenrollmentCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onEnrolled(TestDefinition test) {
        manager.notifyEnrolled(test);
    }

    @Override
    public void onUnenrolled(TestDefinition test, Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolled(test, reason);
    }
}
