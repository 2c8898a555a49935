/*
 * Takes the manager's payload list and passes it to the image cache along with a
 * StylesLoadedCallback that holds the tracker, the same list and the rules' top priority, read
 * when the load starts.
 */
package com.apptimize;

import java.util.List;

// Loads the images of the user's own visual variants, then applies the variants to the tracked views.
class RefreshTask implements Runnable {
    final ViewTracker tracker;
    final boolean userEvent;

    RefreshTask(ViewTracker tracker, boolean userEvent) {
        this.tracker = tracker;
        this.userEvent = userEvent;
    }

    @Override
    public void run() {
        List<PayloadBundle> payloads = tracker.experimentManager.getTestList();
        tracker.imageCache.load(payloads, new StylesLoadedCallback(tracker, tracker.rules.getTopPriority(), payloads));
    }
}
