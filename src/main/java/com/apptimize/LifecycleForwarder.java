/*
 * Relays app lifecycle to a CommandChannel: backgrounding suspends it, and foregrounding or launch
 * resumes it, with launch going through onForeground.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleForwarder implements ActivityListener {
    final CommandChannel owner;

    LifecycleForwarder(CommandChannel owner) {
        this.owner = owner;
    }

    @Override
    public void onBackground() {
        this.owner.setSuspended(true);
    }

    @Override
    public void onForeground(Activity activity) {
        this.owner.setSuspended(false);
    }

    @Override
    public void onLaunch(Activity activity) {
        onForeground(activity);
    }
}
