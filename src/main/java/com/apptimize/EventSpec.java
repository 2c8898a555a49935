/*
 * Holds a Dependency, a name and an attribute map; the references are final, but the map is stored
 * as given.
 */
package com.apptimize;

import java.util.Map;

// A format-3 value to be turned into a synthetic test
class EventSpec {
    final Dependency dependency;
    final String name;
    final Map<String, Object> attributes;

    EventSpec(Dependency dependency, String name, Map<String, Object> attributes) {
        this.dependency = dependency;
        this.name = name;
        this.attributes = attributes;
    }
}
