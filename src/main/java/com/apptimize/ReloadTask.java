/*
 * Every tracked view's node rebuilds its children before updateScreen runs, so the update sees the
 * rebuilt trees.
 */
package com.apptimize;

// After a layout pass: rebuilds the tracked view trees and tells the editor.
class ReloadTask implements Runnable {
    final ViewTracker tracker;

    ReloadTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        for (ViewBinder view : tracker.getAllViews()) {
            view.node.rebuildChildren();
        }
        tracker.updateScreen();
    }
}
