package com.apptimize;

import java.util.HashMap;

class MessageSource extends HashMap<String, Object> {
    final EventReporter eventReporter;

    MessageSource(EventReporter eventReporter, String message) {
        this.eventReporter = eventReporter;
        put("message", message);
    }
}
