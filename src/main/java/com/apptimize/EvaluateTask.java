/*
 * Bundles the inputs of one evaluation; run passes them all to ConfigSyncManager.evaluateIfLatest
 * and then runs the optional callback.
 */
package com.apptimize;

import java.util.Set;

// Evaluates the current metadata once the pre-processors are done, then runs the callback
class EvaluateTask extends SdkTask {
    final ConfigSyncManager syncManager;
    final ExperimentBase metadata;
    final TestResults results;
    final ExperimentState state;
    final Set<Long> activeIds;
    final TargetingSnapshot records;
    final SdkTask callback;

    EvaluateTask(ConfigSyncManager syncManager, ExperimentBase metadata, TestResults results, ExperimentState state,
                 Set<Long> activeIds, TargetingSnapshot records, SdkTask callback) {
        this.syncManager = syncManager;
        this.metadata = metadata;
        this.results = results;
        this.state = state;
        this.activeIds = activeIds;
        this.records = records;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback follows whatever this call decides; an exception thrown here skips the
        // callback.
        ConfigSyncManager.evaluateIfLatest(syncManager, metadata, results, state, activeIds, records);
        // A null callback means nothing follows the evaluation.
        if (callback != null) {
            callback.run();
        }
    }
}
