/*
 * Runs when an activity resumes after a popup has been shown. For an allowed activity, it clears
 * the events on the popup binder's rules, creates or reuses that binder, and attaches layout and
 * scroll listeners with the binder's state applied. Otherwise, it clears the events on the popup's
 * cached or newly built rule path and attaches listeners with no binder.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/*default*/class PopupShowCallback extends ActivityCallback {
    final PopupHandle popup;

    final View root;

    final ViewTracker viewTracker;

    /*default*/PopupShowCallback(ViewTracker viewTracker, PopupHandle popup, View root) {
        super();
        this.viewTracker = viewTracker;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(this.viewTracker.isActivityAllowed(activity)) {
            // The popup binder is built against the resuming activity if popupCache has none yet.
            this.viewTracker.experimentManager.removeEvents(ViewTracker.getOrCreatePopupView(this.viewTracker, activity, this.popup, this.root).getRules());
            ViewTracker.attachViewListeners(this.viewTracker, ViewTracker.getOrCreatePopupView(this.viewTracker, activity, this.popup, this.root), this.root);

            if(ViewTracker.flag == 0) {
                return;
            }
        }

        // Reached when the activity is filtered out, or when ViewTracker.flag is nonzero after the
        // branch above.
        this.viewTracker.experimentManager.removeEvents(ViewTracker.getPopupRulePath(this.viewTracker, activity, this.popup));
        // A null binder makes attachViewListeners skip setState while still adding observers and
        // updating the screen reporter.
        ViewTracker.attachViewListeners(this.viewTracker, null, this.root);
    }
}
