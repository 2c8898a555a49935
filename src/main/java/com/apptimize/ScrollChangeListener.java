/*
 * On every scroll change in the observed view tree, asks the tracker's screen reporter to refresh,
 * and keeps no state of its own.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {

    final ViewTracker tracker;

    ScrollChangeListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.screenReporter.refresh();
    }

}
