/*
 * Persists and syncs test results through the experiment manager, then runs the completion
 * callback on the same thread.
 */
package com.apptimize;

class ApplyResultsTask extends SdkTask {
    final ExperimentManager manager;
    final boolean needAttributesUpdateEntry;
    final TestResults resultsV3;
    final SdkTask completionCallback;

    ApplyResultsTask(ExperimentManager manager, boolean needAttributesUpdateEntry, TestResults resultsV3, SdkTask completionCallback) {
        this.manager = manager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        // The callback runs only after persistAndSync returns; if that call throws, the callback
        // is skipped.
        manager.persistAndSync(needAttributesUpdateEntry, resultsV3);
        completionCallback.run();
    }
}
