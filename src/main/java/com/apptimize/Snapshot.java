/*
 * prepare fills in the source and the label after construction.
 */
package com.apptimize;

// A reporter's state captured for description: the object it came from and its label.
class Snapshot {
    final EventReporter reporter;
    Object source;
    String label;

    /**
     * The marker argument is not stored.
     */
    Snapshot(EventReporter reporter, PlaceholderMarker marker) {
        this.reporter = reporter;
    }

    void prepare(Object source, String label) {
        this.source = source;
        this.label = label;
    }
}
