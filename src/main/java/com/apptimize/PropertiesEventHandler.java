package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Merges the properties tracked for the call target with the Map passed
 * as first argument and tracks an event whose key is built from the target.
 */
class PropertiesEventHandler extends HookHandler {

    /**
     * a reference to the parent interceptor
     */
    final EventInterceptor owner;

    /**
     * a reference to the properties tracked so far
     */
    final Map<Object, Map<String, String>> properties;

    /**
     * the event source
     */
    final EventType source;

    /**
     * initialize the handler
     */
    PropertiesEventHandler(final EventInterceptor owner, final Map<Object, Map<String, String>> properties, final EventType source) {
        this.owner = owner;
        this.properties = properties;
        this.source = source;
    }

    /**
     * handle the forwarded method call
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {
        final int branchFlag = EventInterceptor.branchFlag;

        // initialize per-target property hashmaps
        if (!this.properties.containsKey(o)) {
            this.properties.put(o, new HashMap<String, String>());
        }

        // merge the tracked properties and the passed properties
        // in a new map -- build the local view
        final Map<String, Object> propertiesForCall = new HashMap<>();
        propertiesForCall.putAll(this.properties.get(o));
        propertiesForCall.putAll((Map<String, Object>) forwardingArguments[0]);

        final String eventKey = EventInterceptor.buildEventKey(this.owner, o, propertiesForCall);
        owner.manager.trackEvent(eventKey, source, propertiesForCall);
        if (branchFlag != 0) {
            FlowCounter.count++;
        }
    }

}
