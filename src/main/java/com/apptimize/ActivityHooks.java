/*
 * Keeps ForegroundTracker's started and stopped sets in step with the activity lifecycle, and asks
 * it to schedule the background transition when the last tracked activity stops. Only start, stop
 * and destroy matter; the other callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

// Feeds activity starts and stops to ForegroundTracker.
class ActivityHooks implements ActivityCallbacks {
    final ForegroundTracker tracker;

    ActivityHooks(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Dropping the activity from the stopped set before tracking its start keeps a restarted
        // activity in only one of the two sets.
        tracker.removeStoppedActivity(activity);
        tracker.trackStartedActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        // The tracker's lock makes recording the stop and removing from activities one step for
        // other code that locks the tracker.
        synchronized (tracker) {
            tracker.addStoppedActivity(activity);
            // This is true only if this activity was tracked and was the last one, so the stop of
            // an untracked activity never schedules anything.
            last = tracker.activities.remove(activity) && tracker.activities.isEmpty();
        }
        if (last) {
            // Scheduling runs outside the lock.
            tracker.scheduleBackground(tracker.isInternalCall());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroyed activity cannot start again, so it leaves the stopped set.
        tracker.removeStoppedActivity(activity);
    }
}
