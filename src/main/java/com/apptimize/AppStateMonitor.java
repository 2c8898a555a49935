/*
 * Registered with the Application, it uses only start and stop. It keeps started activities in a
 * weak set, so listeners hear only the edges between none and some.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Tells its listeners when the app's first activity starts and its last one stops; the stop of an activity it never
// saw start (one started before the SDK) is ignored.
class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak keys let an Activity that is collected without a stop drop out of the set; the wrapper
     * serializes each single add, remove or size call.
     */
    private final Set<Activity> started = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    boolean isInBackground() {
        // Before any activity has started, this reports background.
        return started.isEmpty();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // add is true only for a new activity, and a size of 1 marks the step from none to one.
        // Example: A starts (size 1, onForeground(A)), B starts (size 2, silent), A stops (size
        // 1), B stops (empty, onBackground).
        if (started.add(activity) && started.size() == 1) {
            for (AppStateListener listener : listeners) {
                listener.onForeground(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // remove is false for an activity never seen starting, so its stop can never report
        // background.
        if (started.remove(activity) && started.isEmpty()) {
            for (AppStateListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
