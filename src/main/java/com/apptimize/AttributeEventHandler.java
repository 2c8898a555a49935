package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Handle calls to aggregate multiple arguments in a single call.
 * Leading arguments are stored under the configured keys; an optional
 * trailing Map argument is merged into the same properties.
 */
class AttributeEventHandler extends HookHandler {

    /**
     * a reference to the parent interceptor
     */
    final EventInterceptor owner;

    /**
     * keys for leading arguments to the call
     */
    final String[] attrKeys;

    /**
     * the name of the event
     */
    final String standardEventName;

    /**
     * the event source
     */
    final EventType source;

    /**
     * initialize the handler
     */
    AttributeEventHandler(final EventInterceptor owner, final String[] attrKeys, final String standardEventName, final EventType source) {
        this.owner = owner;
        this.attrKeys = attrKeys;
        this.standardEventName = standardEventName;
        this.source = source;
    }

    /**
     * handle the forwarded method call
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {
        final int branchFlag = EventInterceptor.branchFlag;

        final Map<String, Object> eventAttributes = new HashMap<>();

        // handle trailing properties
        if (forwardingArguments.length > attrKeys.length && forwardingArguments[attrKeys.length] != null) {
            eventAttributes.putAll((Map<String, Object>) forwardingArguments[attrKeys.length]);
        }

        // handle leading attributes
        for (int i = 0; i < attrKeys.length; i++) {
            if (forwardingArguments[i] != null && attrKeys[i] != null) {
                eventAttributes.put(attrKeys[i], forwardingArguments[i]);
            }
            if (branchFlag != 0) {
                break;
            }
        }

        this.owner.manager.trackEvent(standardEventName, source, eventAttributes);
    }

}
