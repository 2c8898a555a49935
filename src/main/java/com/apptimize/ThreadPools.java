/*
 * Three process-wide executors created when the class loads: taskPool and background add threads
 * as needed, and refreshPool runs one task at a time in submission order.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ThreadPools {
    static final ExecutorService taskPool = Executors.newCachedThreadPool();
    static final ExecutorService refreshPool = Executors.newSingleThreadExecutor();
    static final ExecutorService background = Executors.newCachedThreadPool();
}
