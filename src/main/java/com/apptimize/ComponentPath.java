package com.apptimize;

import java.util.ArrayList;

/**
 * Component list that starts with the root component
 */
class ComponentPath extends ArrayList<SessionRecord> {
    final SessionRecord rootComponent;
    final ViewTracker tracker;

    ComponentPath(ViewTracker tracker, SessionRecord rootComponent) {
        this.tracker = tracker;
        this.rootComponent = rootComponent;
        add(this.rootComponent);
    }
}
