/*
 * When the tracker's visibility entry for the object is TRUE, the object's binder is fetched or
 * made, its rule events are removed, view listeners are attached with it and its node is started;
 * otherwise the object's rule events are removed and listeners are attached with no binder.
 */
package com.apptimize;

import android.view.View;

// Mirrors a hosted object's view once it is attached, if its Activity is tracked.
class ObjectUpdateTask implements Runnable {
    final ViewTracker tracker;
    final Object object;
    final View view;
    final Integer priority;

    ObjectUpdateTask(ViewTracker tracker, Object object, View view, Integer priority) {
        this.tracker = tracker;
        this.object = object;
        this.view = view;
        this.priority = priority;
    }

    @Override
    public void run() {
        // A missing or null entry counts as not visible.
        if (Boolean.TRUE.equals(tracker.visibilityMap.get(object))) {
            ViewBinder binder = ViewTracker.getOrCreateObjectView(tracker, object, view, priority);
            tracker.experimentManager.removeEvents(binder.getRules());
            ViewTracker.attachViewListeners(tracker, binder, view);
            binder.node.start();
            return;
        }
        tracker.experimentManager.removeEvents(ViewTracker.getObjectRulePath(tracker, object, priority));
        ViewTracker.attachViewListeners(tracker, null, view);
    }
}
