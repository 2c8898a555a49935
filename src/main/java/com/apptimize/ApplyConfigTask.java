/*
 * Carries everything one evaluation needs, captured when the task was built, and applies it while
 * holding the sync manager's lock, so it cannot interleave with other code holding that lock.
 */
package com.apptimize;

import java.util.Set;

// Stores new metadata and evaluates it, unless newer metadata came in meanwhile; then runs the callback
class ApplyConfigTask extends SdkTask {
    final ConfigSyncManager syncManager;
    final int version;
    final ExperimentState state;
    final ExperimentSpec metadata;
    final TestResults results;
    final Set<Long> activeIds;
    final TargetingSnapshot records;
    final SdkTask callback;

    ApplyConfigTask(ConfigSyncManager syncManager, int version, ExperimentState state, ExperimentSpec metadata,
                    TestResults results, Set<Long> activeIds, TargetingSnapshot records, SdkTask callback) {
        this.syncManager = syncManager;
        this.version = version;
        this.state = state;
        this.metadata = metadata;
        this.results = results;
        this.activeIds = activeIds;
        this.records = records;
        this.callback = callback;
    }

    @Override
    public void run() {
        synchronized (syncManager) {
            ExperimentState current = syncManager.getCurrentState();
            // The task applies when there is no state yet, or the current snapshot id is at most
            // this version. With current id 5, version 4 is skipped, while 5 (re-applied) and 6
            // are applied.
            if (current == null || current.getMetadata().getSnapshotId() <= version) {
                // Saving before evaluating keeps the stored state the same as the one being
                // evaluated.
                syncManager.currentStore.save(state);
                ConfigSyncManager.evaluate(syncManager, metadata, results, state, activeIds, records);
            }
        }
        // The callback runs outside the lock, whether or not the state was applied, and it may be
        // null.
        if (callback != null) {
            callback.run();
        }
    }
}
