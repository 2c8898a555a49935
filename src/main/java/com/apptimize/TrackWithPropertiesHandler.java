package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks an event from an event name and an optional map of properties.
 * Expects forwarding arguments to be (String, Map, ..).
 */
class TrackWithPropertiesHandler extends HookHandler {

    /**
     * a reference to the parent interceptor
     */
    final EventInterceptor owner;

    /**
     * the event source
     */
    final EventType source;

    /**
     * initialize the handler
     */
    TrackWithPropertiesHandler(final EventInterceptor owner, final EventType source) {
        this.owner = owner;
        this.source = source;
    }

    /**
     * handle the forwarded method call
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {
        final String eventName = (String) forwardingArguments[0];
        Map<String, Object> properties = (Map<String, Object>) forwardingArguments[1];
        if (properties == null) {
            properties = new HashMap<>();
        }
        this.owner.manager.trackEvent(eventName, source, properties);
    }

}
