/*
 * Holds the tracker, the style version and the bundles; run wraps itself in a StyleApplyListener
 * for the tracker's dispatcher to call with an activity.
 */
package com.apptimize;

import java.util.List;

// Runs once a set of styles' images are loaded: applies them if no newer set came meanwhile.
class StylesLoadedCallback extends SdkTask {
    final ViewTracker tracker;
    final Integer styleVersion;
    final List<PayloadBundle> styles;

    StylesLoadedCallback(ViewTracker tracker, Integer styleVersion, List<PayloadBundle> styles) {
        this.tracker = tracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        tracker.dispatcher.withActivity(new StyleApplyListener(this));
    }
}
