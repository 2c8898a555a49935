/*
 * Central place for main-thread work: posting, cancellable scheduling, thread checks, the current
 * Activity and per-view layout watchers. withActivity moves to the main thread and either runs the
 * callback at once or parks it until setCurrentActivity is called. The Activity is held weakly, so
 * a finished one can still be collected.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MainThread {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Guarded by this object's lock.
     */
    private final List<Runnable> scheduled = new ArrayList<Runnable>();
    private final List<ActivityCallback> waiting = new ArrayList<ActivityCallback>();
    private final Map<View, LayoutWatcher<View>> observers = new WeakHashMap<View, LayoutWatcher<View>>();
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    public void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    public void checkAccess() {
        assertMainThread();
    }

    public void checkUpdate() {
        assertMainThread();
    }

    public void assertActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
    }

    // Runs the task on the main thread later, unless flush() drops it first.
    public synchronized void schedule(final Runnable task) {
        Runnable once = new Runnable() {
            @Override
            public void run() {
                synchronized (MainThread.this) {
                    // A wrapper missing from the list was flushed; removing it here also stops a
                    // second run. The task itself runs after the lock is released.
                    if (!scheduled.remove(this)) {
                        return;
                    }
                }
                task.run();
            }
        };
        scheduled.add(once);
        mainHandler.post(once);
    }

    // Drops the scheduled tasks not run yet.
    public synchronized void flush() {
        // Clearing also stops a wrapper that was already dequeued but is waiting on the lock,
        // since it will not find itself in the cleared list.
        for (Runnable task : scheduled) {
            mainHandler.removeCallbacks(task);
        }
        scheduled.clear();
    }

    Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void registerActivity(Activity activity) {
        // Only fills an empty slot; setCurrentActivity always overwrites it.
        if (currentActivity.get() == null) {
            currentActivity = new WeakReference<Activity>(activity);
        }
    }

    // The resumed Activity: callbacks waiting for one run now.
    public void setCurrentActivity(Activity activity) {
        assertMainThread();
        currentActivity = new WeakReference<Activity>(activity);
        List<ActivityCallback> ready;
        synchronized (this) {
            // Copy and clear under the lock, then call outside it, so callbacks run without the
            // lock held.
            ready = new ArrayList<ActivityCallback>(waiting);
            waiting.clear();
        }
        for (ActivityCallback callback : ready) {
            callback.onActivityResumed(activity);
        }
    }

    // Runs the callback on the main thread with the current Activity, or once one is resumed.
    public void withActivity(final ActivityCallback callback) {
        // Off the main thread, re-enter through the main handler so the Activity is read there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    withActivity(callback);
                }
            });
            return;
        }
        Activity activity = currentActivity.get();
        // No Activity, or it was collected: the callback waits for the next setCurrentActivity.
        if (activity == null) {
            synchronized (this) {
                waiting.add(callback);
            }
            return;
        }
        callback.onActivityResumed(activity);
    }

    // Calls the observer's onChanged now and after each layout pass of the view; it replaces the view's former one.
    public void observe(View view, LayoutWatcher<View> observer) {
        // The former watcher is unregistered first, and onChanged fires now so the current state
        // is seen before any layout pass.
        LayoutWatcher<View> former = observers.put(view, observer);
        if (former != null) {
            former.unregister(view, former);
        }
        observer.register(view, observer);
        observer.onChanged(view);
    }
}
