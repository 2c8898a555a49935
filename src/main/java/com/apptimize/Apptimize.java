package com.apptimize;

public class Apptimize {
    static boolean flag;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public enum IsFirstTestRun {
        YES,
        NO
    }

    static void logMessage(String message) {
        Logger.info(Apptimize.class.getSimpleName(), message);
    }

    // The device guard (ConfigCache) has just switched the SDK off here. The guarded parts read
    // ConfigCache.getActive() themselves, so there is no one else to tell.
    static void onActivated() {
    }
}
