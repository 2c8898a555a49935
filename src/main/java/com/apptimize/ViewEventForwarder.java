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
    public void handleViewEvent(PopupHandle type, View view) {
        ViewTracker.schedulePopupShow(tracker, type, view);
    }

    @Override
    public void handleEvent(PopupHandle type) {
        ViewTracker.dismissPopup(tracker, type);
    }

}
