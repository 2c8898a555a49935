/*
 * Writes a fixed debug message under the config sync tag, then runs the completion callback.
 */
package com.apptimize;

class LogAndCompleteTask extends SdkTask {

    final ConfigSyncManager syncManager;
    final SdkTask completionCallback;

    LogAndCompleteTask(final ConfigSyncManager syncManager, final SdkTask completionCallback) {
        this.syncManager = syncManager;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        Logger.debug(ConfigSyncManager.TAG, MESSAGE);
        // The callback runs synchronously on the caller's thread, after the log line.
        completionCallback.run();
    }

    private static final String MESSAGE = "".intern();
}
