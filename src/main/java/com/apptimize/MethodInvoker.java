/*
 * Passes a receiver, a reflective Method and eight arguments unchanged to
 * RuntimeHookManager.invoke and returns its result.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class MethodInvoker {

    public static Object invoke(Object receiver, Method method, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        return RuntimeHookManager.invoke(receiver, method, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

}
