/*
 * Calls onExperimentsProcessed on each listener in list order; the list is held as given, so
 * changes made to it before run are seen, and an exception from one listener skips the rest.
 */
package com.apptimize;

import java.util.List;

class NotifyProcessedTask extends SdkTask {
    final ExperimentManager manager;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    NotifyProcessedTask(ExperimentManager manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.manager = manager;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
