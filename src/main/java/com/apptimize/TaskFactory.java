package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

class TaskFactory {
    private final ScheduledExecutorService executor;

    TaskFactory(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    DelayedScheduler create(Callback3 task) {
        return new DelayedScheduler(executor, task);
    }

    DelayedScheduler create(final Task task) {
        return create(new Callback3() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    Timer newTimer() {
        return new Timer(true);
    }

    long now() {
        return System.currentTimeMillis();
    }

    // Runs the task on the worker thread
    void post(ThreadKind kind, Callback3 task) {
        executor.execute(task);
    }
}
