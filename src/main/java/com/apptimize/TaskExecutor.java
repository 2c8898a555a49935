/*
 * Hands each SdkTask to an ExecutorService wrapped in a PostOnQueueTask that also holds this
 * executor; submit's Future is discarded.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskExecutor
{
    static final String TAG = TaskExecutor.class.getSimpleName();
    private final ExecutorService executor;

    public TaskExecutor(ExecutorService executor)
    {
        this.executor = executor;
    }

    public void enqueue(SdkTask callback)
    {
        executor.submit(new PostOnQueueTask(this, callback));
    }
}
