/*
 * Delivers one test-run event to a listener, turning the first-run flag into the SDK's
 * IsFirstTestRun value.
 */
package com.apptimize;

class NotifyTestRunTask extends SdkTask {

    final ExperimentManager manager;
    /**
     * Final field captured at construction, so replacing a listener elsewhere later does not
     * redirect this delivery.
     */
    final Apptimize.OnTestRunListener onTestRunListenerCopy;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    NotifyTestRunTask(final ExperimentManager manager,
            final Apptimize.OnTestRunListener onTestRunListenerCopy,
            final ApptimizeTestInfo testInfo,
            final boolean firstRun) {
        this.manager = manager;
        this.onTestRunListenerCopy = onTestRunListenerCopy;
        this.testInfo = testInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // A true flag maps to YES and a false flag to NO.
        onTestRunListenerCopy.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
