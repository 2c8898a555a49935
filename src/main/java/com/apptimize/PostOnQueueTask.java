package com.apptimize;

class PostOnQueueTask extends Callback3 {

    final TaskExecutor taskExecutor;
    final Callback3 runnable;

    PostOnQueueTask(TaskExecutor taskExecutor, final Callback3 runnable) {
        this.taskExecutor = taskExecutor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Dispatcher.post(TaskExecutor.TAG, new RunRunnableTask(this), TASK_NAME);
    }

    private static final String TASK_NAME = "".intern();
}
