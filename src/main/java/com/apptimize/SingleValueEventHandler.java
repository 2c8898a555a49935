package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Aggregate a single value into a map for
 * transmission, stored under a configured key.
 */
class SingleValueEventHandler extends HookHandler {

    /**
     * a reference to the parent interceptor
     */
    final EventInterceptor owner;

    /**
     * key name for the extra value
     */
    final String extraValueKey;

    /**
     * the event source
     */
    final EventType source;

    /**
     * initialize the handler
     */
    SingleValueEventHandler(final EventInterceptor owner, final String extraValueKey, final EventType source) {
        this.owner = owner;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    /**
     * handle the forwarded method call
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {
        final String eventName = (String) forwardingArguments[0];
        Map<String, Object> extraAttributes = new HashMap<>();

        // handle the extra value
        if (forwardingArguments[1] != null) {
            extraAttributes.put(this.extraValueKey, forwardingArguments[1]);
        }

        this.owner.manager.trackEvent(eventName, source, extraAttributes);
    }

}
