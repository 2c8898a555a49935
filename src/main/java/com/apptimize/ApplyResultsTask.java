package com.apptimize;

class ApplyResultsTask extends Callback3 {
    final ExperimentManager manager;
    final boolean needAttributesUpdateEntry;
    final TestResults resultsV3;
    final Callback3 completionCallback;

    ApplyResultsTask(ExperimentManager manager, boolean needAttributesUpdateEntry, TestResults resultsV3, Callback3 completionCallback) {
        this.manager = manager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        manager.persistAndSync(needAttributesUpdateEntry, resultsV3);
        completionCallback.run();
    }
}
