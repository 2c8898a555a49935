/*
 * Declares the single callback every hook handler must supply. The static state field is shared by
 * all subclasses.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Base of the handlers the hook engine runs after a hooked call
abstract class HookHandler {
    static int state;

    public abstract void handle(Method method, Object target, Object[] args);
}
