package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The SDK's context: the objects its parts share.
class AppContext {
    static boolean flowFlag;

    private final EventReporter eventReporter;
    private final Worker worker = new Worker();
    private final TaskFactory taskFactory = new TaskFactory(worker.executor);
    private final List<StackCacheListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean ready;

    AppContext(EventReporter eventReporter) {
        this.eventReporter = eventReporter;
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

    void addListener(StackCacheListener listener) {
        listeners.add(listener);
    }

    boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
        for (StackCacheListener listener : listeners) {
            listener.onReadyChanged();
        }
    }
}
