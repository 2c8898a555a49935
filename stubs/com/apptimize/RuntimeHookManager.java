package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the run-time method-hooking engine. On a phone the engine replaces hooked methods so that each call
// is reported here once it has run; nothing does that on the JVM, so a hooked call is reported by calling invoke
// (the trampoline MethodInvoker reaches) or invokeHooks (through ReflectiveInvocation). It keeps the handlers
// registered for each method and runs them on each report. It answers isStartedAndEnabled as the engine does on a
// device where it runs (started and enabled), not from its own hook table.
final class RuntimeHookManager {
    private static final String TAG = RuntimeHookManager.class.getSimpleName();

    // hooked calls the current thread has entered and not yet left
    static final PendingTaskCounter pendingCounts = new PendingTaskCounter();

    static final Map<Method, List<HookHandler>> hooks = new ConcurrentHashMap<Method, List<HookHandler>>();

    static boolean hasPendingCounts() {
        return pendingCounts.isPending();
    }

    // Brackets reflective framework access: until stopEngine(), the thread counts as inside a hooked call.
    static void isEngineReady() {
        pendingCounts.enter();
    }

    static void stopEngine() {
        pendingCounts.exit();
    }

    static Object getStatus() {
        return hasPendingCounts();
    }

    static boolean isStartedAndEnabled() {
        return true;
    }

    static void addHook(Method method, HookHandler handler) {
        List<HookHandler> handlers = hooks.get(method);
        if (handlers == null) {
            hooks.putIfAbsent(method, new CopyOnWriteArrayList<HookHandler>());
            handlers = hooks.get(method);
        }
        handlers.add(handler);
    }

    // The trampoline of a replaced method: runs the method's own body, then the hooks
    static Object invoke(Object receiver, Method method, Object arg1, Object arg2, Object arg3, Object arg4,
                         Object arg5, Object arg6, Object arg7, Object arg8) {
        Object[] args = Arrays.copyOf(new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8},
                method.getParameterTypes().length);
        Object result;
        try {
            method.setAccessible(true);
            result = method.invoke(receiver, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new UndeclaredThrowableException(cause);
        }
        return invokeHooks(receiver, method, result, args);
    }

    // Runs the handlers registered for the method; a failing handler does not fail the app's call
    static Object invokeHooks(Object thisObj, Method method, Object result, Object[] args) {
        List<HookHandler> handlers = hooks.get(method);
        if (handlers != null) {
            pendingCounts.enter();
            try {
                for (HookHandler handler : handlers) {
                    try {
                        handler.handle(method, thisObj, args);
                    } catch (RuntimeException e) {
                        Logger.errorThrowable(TAG, "hook handler failed", e);
                    }
                }
            } finally {
                pendingCounts.exit();
            }
        }
        return result;
    }
}
