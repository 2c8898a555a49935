/*
 * Runs when an Activity resumes. For an allowed activity, it clears the pending events for its
 * binder's rules, attaches view listeners with that binder and starts the binder's node. Otherwise
 * it clears events by the activity's rule path and attaches listeners with no binder.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Mirrors the resumed Activity and starts its experiments' tracking; its variants' view-shown events are sent.
class ActivityResumeCallback extends ActivityCallback {
    final ViewTracker tracker;

    ActivityResumeCallback(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The root view is fetched before the branch because both paths attach listeners to it.
        View root = ViewUtils.rootView(activity);
        if (tracker.isActivityAllowed(activity)) {
            ViewBinder binder = tracker.getOrCreateActivityView(activity);
            tracker.experimentManager.removeEvents(binder.getRules());
            ViewTracker.attachViewListeners(tracker, binder, root);
            // Starting the node after the listeners are attached means they are already in place
            // when tracking begins.
            binder.node.start();
            return;
        }
        tracker.experimentManager.removeEvents(tracker.getActivityRulePath(activity));
        ViewTracker.attachViewListeners(tracker, null, root);
    }
}
