package com.apptimize;

class LogAndCompleteTask extends Callback3 {

    final ConfigSyncManager syncManager;
    final Callback3 completionCallback;

    LogAndCompleteTask(final ConfigSyncManager syncManager, final Callback3 completionCallback) {
        this.syncManager = syncManager;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        Logger.debug(ConfigSyncManager.TAG, MESSAGE);
        completionCallback.run();
    }

    private static final String MESSAGE = "".intern();
}
