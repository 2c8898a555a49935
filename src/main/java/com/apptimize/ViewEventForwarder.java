package com.apptimize;

import android.view.View;

/**
 * Listens to tracker view events and forwards these events onto the tracker for further handling
 */
class ViewEventForwarder implements ViewEventListener {

    final ViewTracker tracker;

    ViewEventForwarder(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onPopupShown(PopupHandle popup, View view) {
        ViewTracker.schedulePopupShow(tracker, popup, view);
    }

    @Override
    public void onPopupDismissed(PopupHandle popup) {
        ViewTracker.dismissPopup(tracker, popup);
    }

}
