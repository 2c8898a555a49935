/*
 * Callbacks for a test event, identified by test id, and for a named tracking event with its type
 * and properties.
 */
package com.apptimize;

import java.util.Map;

public interface TrackingListener {
    void onTestEvent(long testId);

    void onTrackingEvent(String name, EventType type, Map<String, Object> properties);
}
