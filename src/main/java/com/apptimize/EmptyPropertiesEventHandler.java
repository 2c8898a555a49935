package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * tracks an event named by the first argument, without properties
 */
class EmptyPropertiesEventHandler extends HookHandler {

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
    EmptyPropertiesEventHandler(final EventInterceptor owner, final EventType source) {
        this.owner = owner;
        this.source = source;
    }

    /**
     * defines the forwarding callback handler
     * @param method    The method, from reflection
     * @param o         The target of the method call
     * @param forwardingArguments        The arguments to the proxy, decoded by reflection
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {
        this.owner.manager.trackEvent((String) forwardingArguments[0], source, new HashMap<String, Object>());
    }
}
