/*
 * Defers a task: running this posts a RunRunnableTask to the dispatcher, which later runs the
 * wrapped runnable.
 */
package com.apptimize;

class PostOnQueueTask extends SdkTask {

    final TaskExecutor taskExecutor;
    final SdkTask runnable;

    PostOnQueueTask(TaskExecutor taskExecutor, final SdkTask runnable) {
        this.taskExecutor = taskExecutor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // Only queues work; the wrapped runnable runs when the dispatcher executes the posted
        // task, not on this thread.
        Dispatcher.post(TaskExecutor.TAG, new RunRunnableTask(this), TASK_NAME);
    }

    private static final String TASK_NAME = "".intern();
}
