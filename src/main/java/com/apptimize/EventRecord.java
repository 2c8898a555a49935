/*
 * Pairs a TestDefinition with an attribute map. create starts with an empty map, while update
 * keeps the existing record's map, so attributes carry over when the definition changes.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// A test the user is enrolled in, with the attributes kept across updates
public class EventRecord {
    final TestDefinition test;
    final Map<String, Object> attributes;

    EventRecord(TestDefinition test, Map<String, Object> attributes) {
        this.test = test;
        this.attributes = attributes;
    }

    static EventRecord create(TestDefinition test) {
        return new EventRecord(test, new HashMap<String, Object>());
    }

    static EventRecord update(TestDefinition test, EventRecord existing) {
        // The same map instance is reused, so a write through either record shows in both.
        return new EventRecord(test, existing.attributes);
    }
}
