/*
 * Forwards per-object screen events to a ViewTracker: an activity start goes to visibility
 * tracking, an attached view schedules an update, start and stop mark the object shown or hidden,
 * and destroy removes it from the tracker's object cache. The constructor's second argument is
 * ignored.
 */
package com.apptimize;

class HookListener implements ScreenEventListener {
    static boolean verbose;

    ViewTracker tracker;

    HookListener(ViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Object object, android.app.Activity activity) {
        ViewTracker.trackVisibility(tracker, object, activity);
    }

    @Override
    public void onViewAttached(Object object, android.view.View view) {
        tracker.scheduleObjectUpdate(object, view, null);
    }

    @Override
    public void onStart(Object object) {
        ViewTracker.notifyObjectShown(tracker, object);
    }

    @Override
    public void onStop(Object object) {
        ViewTracker.notifyObjectHidden(tracker, object);
    }

    @Override
    public void onDestroy(Object object) {
        tracker.objectCache.remove(object);
    }
}
