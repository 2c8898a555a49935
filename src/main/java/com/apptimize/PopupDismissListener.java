/*
 * On the next activity resume, removes its popup from the tracker's popup cache and then has the
 * tracker update the screen.
 */
package com.apptimize;

import android.app.Activity;

class PopupDismissListener extends ActivityCallback {
    final PopupHandle popup;
    final ViewTracker tracker;

    PopupDismissListener(final ViewTracker tracker, final PopupHandle popup) {
        this.tracker = tracker;
        this.popup = popup;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        tracker.popupCache.remove(popup);
        tracker.updateScreen();
    }
}
