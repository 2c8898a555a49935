/*
 * Wraps one scheduled single-thread executor and remembers its thread, so callers can check, or
 * require, that they run on it. Connection listeners live in a copy-on-write set. Start and stop
 * notices are queued on the executor, so every listener gets them on that thread, in the order
 * they were asked for.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

// The SDK's single worker thread.
class Worker {
    final ScheduledExecutorService executor;
    private volatile Thread thread;
    /**
     * A set, so adding the same listener twice still notifies it only once.
     */
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();

    Worker() {
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, Worker.class.getSimpleName());
            t.setDaemon(true);
            // The executor creates its thread lazily on the first task, so until then
            // isCurrentThread is false for every caller; a replacement thread is recorded the same
            // way.
            thread = t;
            return t;
        });
    }

    boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    void checkThread() {
        if (!isCurrentThread()) {
            // The message names the thread that made the call.
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    // Tells the connection listeners, on this thread, that the link may run
    void startMonitoring() {
        executor.execute(() -> {
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnected();
            }
        });
    }

    // Tells them, on this thread, that it may not
    void stopMonitoring() {
        executor.execute(() -> {
            for (ConnectionListener listener : connectionListeners) {
                listener.onDisconnected();
            }
        });
    }
}
