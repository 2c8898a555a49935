/*
 * Creates DelayedSchedulers on one shared ScheduledExecutorService, adapting a plain Task into an
 * SdkTask that calls execute. It also supplies a daemon Timer, the wall-clock time, and direct
 * execution of tasks on the executor.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

class TaskFactory {
    private final ScheduledExecutorService executor;

    TaskFactory(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    DelayedScheduler create(SdkTask task) {
        return new DelayedScheduler(executor, task);
    }

    DelayedScheduler create(final Task task) {
        return create(new SdkTask() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    Timer newTimer() {
        // Passing true makes the timer thread a daemon, so it does not keep the process alive.
        return new Timer(true);
    }

    long now() {
        return System.currentTimeMillis();
    }

    // Runs the task on the worker thread
    void post(ThreadKind kind, SdkTask task) {
        executor.execute(task);
    }
}
