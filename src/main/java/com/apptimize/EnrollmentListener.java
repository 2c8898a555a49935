package com.apptimize;

/**
 * Receives enrollment changes for tests.
 */
public interface EnrollmentListener {
    /**
     * @param test the test enrolled to
     */
    void onEnrolled(TestDefinition test);

    /**
     * @param test the test unenrolled from
     * @param reason the reason of unenrollment
     */
    void onUnenrolled(TestDefinition test, Apptimize.UnenrollmentReason reason);
}
