package com.apptimize;

import java.lang.reflect.Method;

/**
 * Handle regular calls with attribute name within the namespace
 *
 */
class NamespacedAttributeHandler extends HookHandler {

    final EventInterceptor owner;

    /**
     * the namespace to set attributes within
     */
    final AttributeType namespace;

    final String attribute;

    NamespacedAttributeHandler(final EventInterceptor owner, final AttributeType namespace, final String attribute) {
        this.owner = owner;
        this.namespace = namespace;
        this.attribute = attribute;
    }

    /**
     * defines the forwarding callback handler
     * @param o         The target of the method call
     * @param forwardingArguments        The arguments to the proxy, decoded by reflection
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {
        this.owner.manager.setAttribute(this.namespace, this.attribute, forwardingArguments[0]);
    }

}
