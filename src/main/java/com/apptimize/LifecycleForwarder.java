package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements ActivityListener {
    final CommandChannel owner;

    private LifecycleForwarder(CommandChannel owner) {
        this.owner = owner;
    }

    @Override
    public void onAppForeground() {
        this.owner.setSuspended(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.owner.setSuspended(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityPaused(activity);
    }
}
