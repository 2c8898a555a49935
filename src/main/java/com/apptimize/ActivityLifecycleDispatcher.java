/*
 * Forwards each Android activity lifecycle callback to the listeners held in an ActivityRegistry,
 * turning the platform signatures into ActivityCallbacks calls that take only the Activity, so
 * Bundle arguments are not passed on. Every callback follows the same pattern: it reads
 * ForegroundTracker.flowFlag once before looping, stops after the first listener when that flag is
 * nonzero, and otherwise calls every listener in iteration order.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Final reference given at construction; its listeners collection is read afresh on every
     * callback, and nothing in this class adds or removes listeners.
     */
    final ActivityRegistry registry;

    ActivityLifecycleDispatcher(ActivityRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Sampled once per callback, so a change to flowFlag while listeners run does not affect
        // this dispatch. Example: flowFlag = 1 with three listeners notifies only the first;
        // flowFlag = 0 notifies all three.
        boolean once = ForegroundTracker.flowFlag != 0;
        for (ActivityCallbacks listener : registry.listeners) {
            listener.onActivityCreated(activity);
            if (once) {
                break;
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean once = ForegroundTracker.flowFlag != 0;
        for (ActivityCallbacks listener : registry.listeners) {
            listener.onActivityStarted(activity);
            if (once) {
                break;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        boolean once = ForegroundTracker.flowFlag != 0;
        for (ActivityCallbacks listener : registry.listeners) {
            listener.onActivityResumed(activity);
            if (once) {
                break;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        boolean once = ForegroundTracker.flowFlag != 0;
        for (ActivityCallbacks listener : registry.listeners) {
            listener.onActivityPaused(activity);
            if (once) {
                break;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean once = ForegroundTracker.flowFlag != 0;
        for (ActivityCallbacks listener : registry.listeners) {
            listener.onActivityStopped(activity);
            if (once) {
                break;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        boolean once = ForegroundTracker.flowFlag != 0;
        for (ActivityCallbacks listener : registry.listeners) {
            listener.onActivitySaveInstanceState(activity);
            if (once) {
                break;
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean once = ForegroundTracker.flowFlag != 0;
        for (ActivityCallbacks listener : registry.listeners) {
            listener.onActivityDestroyed(activity);
            if (once) {
                break;
            }
        }
    }
}
