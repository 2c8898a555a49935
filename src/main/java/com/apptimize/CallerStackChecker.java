/*
 * Reports whether a given method's class and name match a frame on the current thread's stack.
 * Once the AppContext is ready, each thread captures its stack trace on its first call and reuses
 * it on later calls. The constructor registers a StackCacheListener with the context so that
 * listener can act on this checker. Frames from RuntimeHookManager are ignored unless verbose
 * logging is on.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Checks whether a method appears on the current thread's call stack.
 */
public class CallerStackChecker {
    ThreadLocal<StackTraceElement[]> stackTraceCache = new ThreadLocal<>();
    private AppContext context;

    public CallerStackChecker(AppContext context) {
        this.context = context;
        stackTraceCache.set(null);
        context.addListener(new StackCacheListener(this));
    }

    public boolean isOnStack(Method method) {
        boolean verbose = HookListener.verbose;
        StackTraceElement[] stack;

        if (context.isReady()) {
            // The trace is kept per thread, so a later call on the same thread compares against
            // the trace captured on that thread's first call, not its current stack.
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
                // Matching uses class and method names only, so overloads with different parameter
                // types all count as a match.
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
