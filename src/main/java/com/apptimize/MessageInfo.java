/*
 * A HashMap of message fields, seeded with the message under "message" and tied to its
 * EventReporter.
 */
package com.apptimize;

import java.util.HashMap;

class MessageInfo extends HashMap<String, Object> {
    final EventReporter eventReporter;

    MessageInfo(EventReporter eventReporter, String message) {
        this.eventReporter = eventReporter;
        put("message", message);
    }
}
