package com.apptimize;

import java.lang.reflect.Method;

/**
 * Checks whether a method appears on the current thread's call stack.
 */
public class CallerStackChecker {
    ThreadLocal<StackTraceElement[]> stackTraceCache = new ThreadLocal<>();
    private AppContext client;

    public CallerStackChecker(AppContext client) {
        this.client = client;
        stackTraceCache.set(null);
        client.addListener(new StackCacheListener(this));
    }

    public boolean isOnStack(Method method) {
        boolean verbose = HookListener.verbose;
        StackTraceElement[] stack;

        if (client.isReady()) {
            if (stackTraceCache.get() == null) {
                stackTraceCache.set(Thread.currentThread().getStackTrace());
            }
            stack = stackTraceCache.get();

            if (verbose)
                stack = Thread.currentThread().getStackTrace();
        }
        else {
            stack = Thread.currentThread().getStackTrace();
        }

        // Calls to the excluded method never count as being on the stack
        if (method.getName().equals(excludedName))
            return false;

        for (StackTraceElement t : stack) {
            if (!t.getClassName().equals(RuntimeHookManager.class.getName()) || verbose) {
                if (t.getClassName().equals(method.getDeclaringClass().getName())) {
                    if (t.getMethodName().equals(method.getName())) {
                        return true;
                    }
                }
                if (verbose)
                    break;
            }
        }
        return false;
    }

    private static final String excludedName = "".intern();
}
