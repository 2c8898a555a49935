/*
 * Collects bindings for one target object, either to reflected methods or to coded Handlers, each
 * keyed by name and arity through bindingKey. Every bind returns the builder, so calls chain.
 * build then passes the method map, a copy of the handlers and the worker into a new EventLogger.
 * findMethod looks a method up by name and, failing that, by a unique parameter signature.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Builds an EventLogger: the target's methods that recorded calls name, bound on the given worker.
class EventLoggerBuilder {
    private final Object target;
    /**
     * Keyed by bindingKey, so binding the same name and arity again replaces the earlier method.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();

    EventLoggerBuilder(Object target) {
        this.target = target;
    }

    // Names may repeat (hidden names decode alike), so a binding is keyed by name and arity.
    static String bindingKey(String name, int arity) {
        // Joins name and arity with '#': a method "track" taking two parameters gets "track#2".
        return name + '#' + arity;
    }

    EventLoggerBuilder bind(String name, Method method) {
        // Lets the logger invoke the method later even when it is not public.
        method.setAccessible(true);
        methods.put(bindingKey(name, method.getParameterTypes().length), method);
        return this;
    }

    // A call bound as code, for a method that cannot be found by its (hidden) name.
    interface Handler {
        void handle(Object[] args);
    }

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();

    EventLoggerBuilder bind(String name, int arity, Handler handler) {
        handlers.put(bindingKey(name, arity), handler);
        return this;
    }

    EventLogger build(Worker worker) {
        EventLogger logger = new EventLogger(target, methods, worker);
        // The handlers are copied in when build runs, so binds made on the builder afterwards do
        // not reach this logger's handler map.
        logger.handlers.putAll(handlers);
        return logger;
    }

    // The declared method of that name, else the one declared method taking exactly these parameter types.
    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Only methods declared on the type itself are searched, not inherited ones.
        try {
            return type.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            Method found = null;
            for (Method method : type.getDeclaredMethods()) {
                if (Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                    if (found != null) {
                        // A second method with the same parameter types makes the match ambiguous,
                        // so the original NoSuchMethodException is rethrown rather than picking
                        // one.
                        throw e;
                    }
                    found = method;
                }
            }
            if (found == null) {
                throw e;
            }
            return found;
        }
    }
}
