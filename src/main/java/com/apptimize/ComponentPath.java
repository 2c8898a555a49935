package com.apptimize;

import java.util.ArrayList;

/**
 * Component list that starts with the root component
 */
class ComponentPath extends ArrayList<JsonValueMap> {
    final JsonValueMap rootComponent;
    final ViewTracker tracker;

    ComponentPath(ViewTracker tracker, JsonValueMap rootComponent) {
        this.tracker = tracker;
        this.rootComponent = rootComponent;
        add(this.rootComponent);
    }
}
