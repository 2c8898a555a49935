/*
 * A task whose run does nothing, for places that require a task but need no work.
 */
package com.apptimize;

class NoOpTask extends SdkTask {

    final ExperimentManager manager;

    NoOpTask(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
    }
}
