package com.apptimize;

public class ValueSink {

    final ViewTracker viewTracker;

    public ValueSink(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    public void pushLong(Long tag) {
        if (tag != null) {
            this.viewTracker.experimentManager.enrollTest(tag);
        }
    }

    public void pushString(String tag) {
        this.viewTracker.experimentManager.trackSimpleEvent(tag);
    }

}
