package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Handle two calls on the parent interceptor at once: one for the call
 * target and one for the target together with the Activity argument.
 */
class ActivityHandler extends HookHandler {

    /**
     * the parent interceptor
     */
    final ActivityInterceptor owner;

    /**
     * initialize the handler
     */
    ActivityHandler(final ActivityInterceptor owner) {
        this.owner = owner;
    }

    /**
     * handle the forwarded method call
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {

        ActivityInterceptor.hookClass(this.owner, o);

        ActivityInterceptor.attach(this.owner, o, (Activity) forwardingArguments[0]);
    }

}
