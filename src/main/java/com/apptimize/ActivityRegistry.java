/*
 * Registers one dispatcher with the Application for the activity lifecycle; the dispatcher
 * forwards each callback to the listeners kept here.
 */
package com.apptimize;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Registers the app's activity lifecycle callbacks and holds the listeners they fan out to.
public class ActivityRegistry {

    /**
     * Listeners added after registration still receive later callbacks; copy-on-write lets
     * dispatch iterate while listeners are added.
     */
    final List<ActivityCallbacks> listeners = new CopyOnWriteArrayList<ActivityCallbacks>();

    public ActivityRegistry(Application application) {
        // Registration happens in the constructor, so one registry must be built per Application
        // to avoid duplicate callbacks.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher(this));
    }

    public void addListener(ActivityCallbacks listener) {
        listeners.add(listener);
    }
}
