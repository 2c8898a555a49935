/*
 * Holds the objects that the SDK's parts share: the event reporter, the worker and a task factory
 * on its executor, run config, session state, a reporter hook and a serializing store executor. It
 * also holds a readiness flag; changing the flag notifies the StackCacheListeners.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

// The SDK's context: the objects its parts share.
class AppContext {
    static boolean flowFlag;

    private final EventReporter eventReporter;
    private final Worker worker = new Worker();
    /**
     * The task factory runs its tasks on the worker's executor, so it is created after the worker.
     */
    private final TaskFactory taskFactory = new TaskFactory(worker.executor);
    private final List<StackCacheListener> listeners = new CopyOnWriteArrayList<>();
    private final RunConfig config = new RunConfig();
    private final SessionState sessionState;
    private final EventReporterHook reporterHook;
    /**
     * The command runs on the calling thread while holding this AppContext's monitor, so store
     * commands from different threads never overlap, and they also wait for any other code that
     * locks this object.
     */
    private final Executor storeExecutor = command -> {
        synchronized (this) {
            command.run();
        }
    };
    /**
     * Volatile, so isReady on any thread sees the latest setReady.
     */
    private volatile boolean ready;

    AppContext(EventReporter eventReporter) {
        // The default hook wraps the same reporter that the context holds.
        this(eventReporter, new SessionState(), new EventReporterHook(eventReporter));
    }

    AppContext(EventReporter eventReporter, SessionState sessionState, EventReporterHook reporterHook) {
        this.eventReporter = eventReporter;
        this.sessionState = sessionState;
        this.reporterHook = reporterHook;
    }

    EventReporter getEventReporter() {
        return eventReporter;
    }

    Worker getWorker() {
        return worker;
    }

    TaskFactory getTaskFactory() {
        return taskFactory;
    }

    RunConfig getConfig() {
        return config;
    }

    SessionState getSessionState() {
        return sessionState;
    }

    // Runs file-store work at once on the calling thread, one piece at a time.
    Executor getStoreExecutor() {
        return storeExecutor;
    }

    void addListener(StackCacheListener listener) {
        listeners.add(listener);
    }

    boolean isReady() {
        return ready;
    }

    // The context's readiness state (isReady()) as the editor session reads it.
    AppContext getState() {
        return this;
    }

    void setReady(boolean ready) {
        // The flag is written before the listeners run, so they read the new value through
        // isReady. They are notified on every call, even when the value has not changed.
        this.ready = ready;
        for (StackCacheListener listener : listeners) {
            listener.onReadyChanged();
        }
    }
}
