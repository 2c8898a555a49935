/*
 * A map holding an exception's full stack-trace text under "exception", with the reporting
 * EventReporter kept alongside.
 */
package com.apptimize;

import android.util.Log;

import java.util.HashMap;

class ExceptionInfo extends HashMap<String, Object> {
    final EventReporter eventReporter;

    ExceptionInfo(EventReporter eventReporter, Exception exception) {
        this.eventReporter = eventReporter;
        put("exception", Log.getStackTraceString(exception));
    }
}
