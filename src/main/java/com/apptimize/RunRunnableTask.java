/*
 * Runs the runnable held by a PostOnQueueTask; this is the task that PostOnQueueTask posts to the
 * dispatcher.
 */
package com.apptimize;

class RunRunnableTask extends SdkTask {
    final PostOnQueueTask task;

    RunRunnableTask(final PostOnQueueTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.runnable.run();
    }
}
