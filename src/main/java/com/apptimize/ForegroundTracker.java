/*
 * Follows the app's foreground state through activity callbacks delivered by ActivityHooks, moving
 * appState among INITIAL, ACTIVE, BACKGROUND_PENDING and FOREGROUND and passing each transition to
 * the registered listeners. The first started activity wakes the tracker, scheduleBackground marks
 * a pending background and fires or schedules the timer, and onEnterBackground completes the move.
 * State changes happen under the monitor, while listener calls run after it is released.
 * visibility and currentActivity keep the last notification so it can be replayed to listeners
 * added later.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Dispatchable
{
    private static final String TAG = ForegroundTracker.class.getSimpleName();

    private final ConfigCache dispatcher;
    private final AppContext config;
    private AppState appState;
    private DelayedScheduler backgroundTimer;

    /**
     * Copy-on-write, so the notification loops iterate a snapshot while addListener may run
     * concurrently.
     */
    private List<GuardedLifecycleListener> listeners;

    /**
     * Weak-keyed, so an activity that is garbage collected drops out without being removed
     * explicitly.
     */
    Set<Activity> activities;
    private Set<Activity> stoppedActivities;

    private Visibility visibility;
    private WeakReference<Activity> currentActivity;

    public ForegroundTracker(ActivityRegistry registry, AppContext config, ConfigCache dispatcher)
    {
        int flag = flowFlag;
        this.listeners = new CopyOnWriteArrayList<>();
        this.activities = Collections.newSetFromMap(new WeakHashMap());
        this.stoppedActivities = Collections.newSetFromMap(new WeakHashMap());
        this.visibility = Visibility.NONE;
        this.currentActivity = new WeakReference<>(null);
        this.dispatcher = dispatcher;
        this.config = config;
        // The timer's task holds a reference back to this tracker.
        this.backgroundTimer = this.config.getTaskFactory().create(new BackgroundTask(this));
        this.appState = AppState.INITIAL;

        if (registry != null)
        {
            registry.addListener(new ActivityHooks(this));
        }

        // The shared counter is bumped only when flowFlag is nonzero.
        if (flag != 0)
        {
            SdkTask.flowCount++;
        }
    }

    @Override
    public void addListener(ActivityListener listener)
    {
        // The raw listener gets the replay before it joins the list, wrapped in a
        // GuardedLifecycleListener.
        notifyListener(listener);
        listeners.add(new GuardedLifecycleListener(dispatcher, listener));
    }

    // replays the current visibility to a newly added listener
    private void notifyListener(ActivityListener listener)
    {
        int flag = flowFlag;
        Activity activity = this.currentActivity.get();
        if (activity == null)
        {
            return;
        }

        // With flowFlag at zero each case makes one call: RESUMED gives onLaunch, BACKGROUND gives
        // onBackground, STARTED gives onForeground, and NONE gives nothing. With a nonzero flag
        // the cases fall through, so RESUMED gets all three calls.
        switch (this.visibility)
        {
            case RESUMED:
                listener.onLaunch(activity);
                if (flag == 0)
                {
                    return;
                }
            case BACKGROUND:
                listener.onBackground();
                if (flag == 0)
                {
                    return;
                }
            case STARTED:
                listener.onForeground(activity);
        }
    }

    final void onEnterBackground()
    {
        int flag = flowFlag;
        boolean notifyBackground = false;
        synchronized (this)
        {
            // Only a pending background completes; from any other state nothing changes and no
            // listener is called.
            if (appState == AppState.BACKGROUND_PENDING)
            {
                appState = AppState.FOREGROUND;
                notifyBackground = flag == 0;
            }
        }

        if (notifyBackground)
        {
            // Written outside the lock, after the state change is already committed.
            this.visibility = Visibility.BACKGROUND;
            for (ActivityListener listener : listeners)
            {
                listener.onBackground();
            }
        }
    }

    synchronized void scheduleBackground(boolean immediately)
    {
        // A repeat call while pending or already in FOREGROUND only logs, so the timer is not
        // restarted.
        if (appState == AppState.BACKGROUND_PENDING || appState == AppState.FOREGROUND)
        {
            Logger.warningTagged(TAG, strings[3]);
            return;
        }

        this.appState = AppState.BACKGROUND_PENDING;

        if (immediately)
        {
            // With flowFlag at zero an immediate request only triggers the timer; otherwise it
            // also goes on to scheduleAt(600).
            this.backgroundTimer.trigger();
            if (flowFlag == 0)
            {
                return;
            }
        }
        this.backgroundTimer.scheduleAt(600);
    }

    private void onActivityStarted(Activity activity)
    {
        int flag = flowFlag;
        boolean notifyForeground = false;
        boolean notifyVisible = false;
        synchronized (this)
        {
            // With flowFlag at zero: ACTIVE only logs; BACKGROUND_PENDING returns to ACTIVE
            // silently; INITIAL becomes ACTIVE with a launch notice; FOREGROUND becomes ACTIVE
            // with a foreground notice. A nonzero flag falls through to the later cases.
            switch (this.appState)
            {
                case ACTIVE:
                    Logger.warningSilent(TAG, strings[2]);
                    if (flag == 0)
                    {
                        break;
                    }
                case BACKGROUND_PENDING:
                    appState = AppState.ACTIVE;
                    if (flag == 0)
                    {
                        break;
                    }
                case INITIAL:
                    appState = AppState.ACTIVE;
                    notifyForeground = true;
                    notifyVisible = true;
                    if (flag == 0)
                    {
                        break;
                    }
                case FOREGROUND:
                    appState = AppState.ACTIVE;
                    notifyForeground = true;
                    break;
            }
        }

        if(notifyForeground)
        {
            // A first start from INITIAL is recorded as RESUMED, and a return from FOREGROUND as
            // STARTED.
            this.visibility = notifyVisible ? Visibility.RESUMED : Visibility.STARTED;

            this.currentActivity = new WeakReference<>(activity);
            for(ActivityListener listener : listeners)
            {
                // With flowFlag at zero each listener gets exactly one call, onLaunch when
                // notifyVisible is set and onForeground otherwise. With a nonzero flag the loop
                // stops after the first listener.
                if (notifyVisible)
                {
                    listener.onLaunch(activity);
                    if (flag == 0)
                    {
                        continue;
                    }
                }
                listener.onForeground(activity);
                if (flag != 0)
                {
                    break;
                }
            }
        }
    }

    final boolean isInternalCall()
    {
        int flag = flowFlag;
        // Scans every frame of the current thread's stack for the class and method named by
        // strings[1] and strings[0]; with a nonzero flowFlag only the first frame is checked.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace())
        {
            if (frame.getClassName().equals(strings[1])
                    && frame.getMethodName().equals(strings[0]))
            {
                return true;
            }
            if (flag != 0)
            {
                break;
            }
        }

        return false;
    }

    void trackStartedActivity(Activity activity)
    {
        boolean shouldNotifyForeground = false;
        synchronized (this)
        {
            // The emptiness check and the add share one lock, so two concurrent starts cannot both
            // see an empty set and both notify.
            shouldNotifyForeground = this.activities.isEmpty();
            this.activities.add(activity);
        }

        if (shouldNotifyForeground)
        {
            // Called after the lock is released; onActivityStarted takes the monitor again itself.
            this.onActivityStarted(activity);
        }
    }

    final synchronized void addStoppedActivity(Activity activity)
    {
        this.stoppedActivities.add(activity);
    }

    synchronized void removeStoppedActivity(Activity activity)
    {
        this.stoppedActivities.remove(activity);
    }

    // strings are stored XOR-masked and unmasked at class load
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key cycles every five characters, so indexes 0 and 5 use 3, index 2 uses 127 and
            // index 4 uses 40. Since XOR undoes itself, applying decode twice returns the input.
            switch (index % 5)
            {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so the decoded values can be compared by reference as well as by equals.
        return new String(chars).intern();
    }

    /**
     * Index 0 and 1 name the method and class isInternalCall looks for; 2 and 3 are the warning
     * texts of onActivityStarted and scheduleBackground.
     */
    private static final String[] strings =
    {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Public and mutable; most methods read it once into a local, and its default of zero selects
     * the single-callback paths.
     */
    public static int flowFlag;
}
