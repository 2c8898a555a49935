package com.apptimize;

class NoOpTask extends Callback3 {

    final ExperimentManager manager;

    NoOpTask(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
    }
}
