package com.apptimize;

import java.util.Set;

// Evaluates the current metadata once the pre-processors are done, then runs the callback
class EvaluateTask extends Callback3 {
    final ConfigSyncManager syncManager;
    final ExperimentBase metadata;
    final Identity results;
    final ExperimentState state;
    final Set<Long> activeIds;
    final TargetingSnapshot records;
    final Callback3 callback;

    EvaluateTask(ConfigSyncManager syncManager, ExperimentBase metadata, Identity results, ExperimentState state,
                 Set<Long> activeIds, TargetingSnapshot records, Callback3 callback) {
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
        ConfigSyncManager.access$100(syncManager, metadata, results, state, activeIds, records);
        if (callback != null) {
            callback.run();
        }
    }
}
