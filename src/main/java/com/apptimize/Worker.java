package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

// The SDK's single worker thread.
class Worker {
    final ScheduledExecutorService executor;
    private volatile Thread thread;

    Worker() {
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, Worker.class.getSimpleName());
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    void checkThread() {
        if (!isCurrentThread()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }
}
