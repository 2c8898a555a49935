/*
 * A hook handler that ignores the method and its arguments and passes only the target of the call
 * to the interceptor's dispatchStop.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Forwards the target of a method call to the parent interceptor, whose
 * listeners hear that it stopped.
 */
class StopDispatchHandler extends HookHandler {

    /**
     * the interceptor to forward method calls to
     */
    final ActivityInterceptor owner;

    /**
     * initialize the handler
     * @param owner the interceptor to forward to
     */
    StopDispatchHandler(final ActivityInterceptor owner) {
        this.owner = owner;
    }

    /**
     * handle the forwarded method call
     */
    @Override
    public void handle(Method method, Object o, Object[] forwardingArguments) {
        // Only the receiver o reaches the interceptor; the method and the forwarded arguments go
        // unused.
        this.owner.dispatchStop(o);
    }
}
