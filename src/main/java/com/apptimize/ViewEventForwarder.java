package com.apptimize;

import android.view.View;

/**
 * Listens to tracker view events and forwards these events onto the tracker for further handling
 */
class ViewEventForwarder implements ViewEventListener {

    final ViewTracker tracker;

    private ViewEventForwarder(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void handleViewEvent(ViewEventType type, View view) {
        tracker.schedulePopupShow(type, view);
    }

    @Override
    public void handleEvent(ViewEventType type) {
        tracker.dismissPopup(type);
    }

}
