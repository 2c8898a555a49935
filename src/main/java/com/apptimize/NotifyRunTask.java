/*
 * Reports a run to the listener with the test's name and variant name, both read from the
 * TestDefinition when run executes, plus whether it is the first run.
 */
package com.apptimize;

class NotifyRunTask extends SdkTask {
    final ExperimentManager manager;
    final Apptimize.OnExperimentRunListener listener;
    final TestDefinition test;
    final boolean firstRun;

    NotifyRunTask(ExperimentManager manager, Apptimize.OnExperimentRunListener listener, TestDefinition test,
                  boolean firstRun) {
        this.manager = manager;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getName(), test.getVariantName(), firstRun);
    }
}
