package com.apptimize;

import android.app.Activity;

class GuardedLifecycleListener implements LifecycleListener2 {

    private final ConfigCache guard;
    private final LifecycleListener2 delegate;

    public GuardedLifecycleListener(ConfigCache guard, LifecycleListener2 delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void dispatch() {
        if (guard != null && guard.getActive()) {
            return;
        }
        delegate.dispatch();
        if (guard != null && guard.getActive()) {
            Tracker.notifyChanged();
        }
    }

    @Override
    public void dispatch(Activity activity) {
        if (guard != null && guard.getActive()) {
            return;
        }
        delegate.dispatch(activity);
        if (guard != null && guard.getActive()) {
            Tracker.notifyChanged();
        }
    }

}
