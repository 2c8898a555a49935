package com.apptimize;

import java.util.Collections;
import java.util.List;

// Loads the current visual variants' images, then applies the variants to the tracked views.
class RefreshTask implements Runnable {
    final ViewTracker tracker;
    final boolean userEvent;

    RefreshTask(ViewTracker tracker, boolean userEvent) {
        this.tracker = tracker;
        this.userEvent = userEvent;
    }

    @Override
    public void run() {
        AttributeHolder state = tracker.listenerDispatcher.getCurrentState();
        List<PayloadBundle> payloads = state == null || state.getRule() == null
                ? Collections.<PayloadBundle>emptyList() : state.getRule().getPayloads();
        tracker.appContext.load(payloads, new FlagsLoadedCallback(tracker, tracker.sessionIds.getTopPriority(), payloads));
    }
}
