/*
 * Holds one EventReporter, fixed when the hook is built.
 */
package com.apptimize;

// The context's tie to the reporter it was built with
class EventReporterHook {
    final EventReporter reporter;

    EventReporterHook(EventReporter reporter) {
        this.reporter = reporter;
    }
}
