/*
 * Walks a linked list of preprocessors, calling load on the head with a chain built from the rest
 * of the list and the completion callback.
 */
package com.apptimize;

final class PreprocessThenCallbackTask extends SdkTask {

    final ListNode preprocessors;
    final SdkTask completionCallback;
    final ExperimentBase metaData;

    PreprocessThenCallbackTask(final ListNode preprocessors, final SdkTask completionCallback, final ExperimentBase metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // A null node ends the walk and the callback runs directly, so a null list completes at
        // once.
        if (preprocessors == null) {
            completionCallback.run();
            return;
        }

        // Unlike ApplyPreprocessedTask, this calls load and builds the chain with
        // newCallbackChain; the node value must still be a Loadable or the cast throws.
        final Loadable preprocessor = (Loadable) preprocessors.getValue();
        preprocessor.load(metaData, ConfigSyncManager.newCallbackChain(metaData,
                preprocessors.getNext(), completionCallback));
    }
}
