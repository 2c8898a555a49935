/*
 * Forwards background, foreground and launch callbacks to a delegate listener, but only while the
 * guard is null or reports inactive. While it is active, each callback is dropped. If the guard
 * turns active during the delegated call, Tracker.notifyChanged is called afterwards.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleListener implements ActivityListener {

    private final ConfigCache guard;
    private final ActivityListener delegate;

    public GuardedLifecycleListener(ConfigCache guard, ActivityListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onBackground() {
        if (guard != null && guard.getActive()) {
            return;
        }
        delegate.onBackground();
        // Checked again because the guard can switch on while the delegate runs, and only that
        // change sends the notification.
        if (guard != null && guard.getActive()) {
            Tracker.notifyChanged();
        }
    }

    @Override
    public void onForeground(Activity activity) {
        if (guard != null && guard.getActive()) {
            return;
        }
        delegate.onForeground(activity);
        if (guard != null && guard.getActive()) {
            Tracker.notifyChanged();
        }
    }

    @Override
    public void onLaunch(Activity activity) {
        if (guard != null && guard.getActive()) {
            return;
        }
        delegate.onLaunch(activity);
        if (guard != null && guard.getActive()) {
            Tracker.notifyChanged();
        }
    }

}
