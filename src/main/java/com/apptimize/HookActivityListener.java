/*
 * Overrides four activity lifecycle callbacks of TrackerActivityCallbacks with empty bodies, so
 * those events do nothing here. The constructor only forwards its arguments to the superclass.
 */
package com.apptimize;

// With method hooks on, hosted objects are reported per object (HookListener); per Activity nothing more is done.
class HookActivityListener extends TrackerActivityCallbacks {
    HookActivityListener(ViewTracker tracker, Object unused) {
        super(tracker, unused);
    }

    @Override
    public void onActivityCreated(android.app.Activity activity) {
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
    }

    @Override
    public void onActivityDestroyed(android.app.Activity activity) {
    }
}
