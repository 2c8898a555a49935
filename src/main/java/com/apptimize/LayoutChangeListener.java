/*
 * On every global layout pass of the tree it is added to, asks the tracker to reload.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTracker tracker;

    LayoutChangeListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.requestReload();
    }
}
