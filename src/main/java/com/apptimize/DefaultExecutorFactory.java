/*
 * Creates a new thread pool sized to the device's processor count on each call.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DefaultExecutorFactory extends DeferredValue<ThreadPoolExecutor> {

    @Override
    public ThreadPoolExecutor get() {
        int cpus = Runtime.getRuntime().availableProcessors();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past cpus + 1 threads; with 4 processors it runs 5.
        final ThreadPoolExecutor executor =
                new ThreadPoolExecutor(cpus + 1, cpus + 1, 60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>());
        // Lets even core threads stop after 60 idle seconds, so an unused pool drops to zero
        // threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
