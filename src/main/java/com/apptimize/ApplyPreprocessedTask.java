/*
 * Walks a linked list of preprocessors one node at a time against the same experiment data, and
 * runs the completion callback once the list is used up.
 */
package com.apptimize;

final class ApplyPreprocessedTask extends SdkTask {

    final ListNode preprocessors;
    final SdkTask completionCallback;
    final ExperimentBase metaData;

    ApplyPreprocessedTask(final ListNode preprocessors, final SdkTask completionCallback, final ExperimentBase metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // A null node marks the end of the walk, so a task built with a null list runs the
        // callback at once.
        if (preprocessors == null) {
            completionCallback.run();
            return;
        }

        // Each node's value must be a Loadable or the cast throws ClassCastException; with nodes A
        // then B, A receives a chain built from B and the callback.
        final Loadable preprocessor = (Loadable) preprocessors.getValue();
        preprocessor.loadPreprocessed(metaData,
                ConfigSyncManager.newFilteredChain(metaData,
                        preprocessors.getNext(),
                        completionCallback));
    }
}
