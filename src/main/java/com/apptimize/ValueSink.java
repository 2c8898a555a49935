/*
 * Forwards test enrollment and simple event tracking to the view tracker's experiment manager, and
 * skips enrollment when the test id is null.
 */
package com.apptimize;

public class ValueSink {

    final ViewTracker viewTracker;

    public ValueSink(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    public void enrollTest(Long testId) {
        if (testId != null) {
            this.viewTracker.experimentManager.enrollTest(testId);
        }
    }

    public void trackSimpleEvent(String name) {
        this.viewTracker.experimentManager.trackSimpleEvent(name);
    }

}
