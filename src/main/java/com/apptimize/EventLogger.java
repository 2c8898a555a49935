/*
 * Binds a name plus an argument count to one method of the target; a handler registered in
 * handlers takes precedence over that method, and every bound call runs on the worker's executor
 * instead of the caller's thread.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Records a store's state changes as calls of its bound methods (each with the checksum of the state after it):
// a recorded change is saved, and other processes would replay it; dispatch() runs a bound call on the worker thread.
class EventLogger {
    private final Object target;
    private final Map<String, Method> methods;
    private final Worker worker;
    final Map<String, EventLoggerBuilder.Handler> handlers = new HashMap<String, EventLoggerBuilder.Handler>();

    EventLogger(Object target, Map<String, Method> methods, Worker worker) {
        this.target = target;
        // Copied, so later changes to the caller's map do not alter the bindings.
        this.methods = new HashMap<String, Method>(methods);
        this.worker = worker;
    }

    /**
     * Throws on the calling thread before anything is queued, with the missing binding key as the
     * message.
     */
    private Method method(String name, int arity) {
        Method method = methods.get(EventLoggerBuilder.bindingKey(name, arity));
        if (method == null) {
            throw new IllegalArgumentException(EventLoggerBuilder.bindingKey(name, arity));
        }
        return method;
    }

    // Saves the recording store on the worker thread (its onSaved then checkpoints). Only other processes replay
    // recorded calls; none is linked in this tree, so nothing is sent.
    void record(String name, long checksum, Object... args) {
        if (target instanceof PersistedStore) {
            // Name, checksum and args are not used here; only the save is queued.
            worker.executor.execute(((PersistedStore) target)::save);
        }
    }

    // The state with this checksum is saved; likewise only other processes would be told.
    void checkpoint(long checksum) {
    }

    // Runs the bound call on the worker thread.
    void dispatch(final String name, final Object... args) {
        // The key combines name and argument count, so dispatch("x", a, b) looks up
        // bindingKey("x", 2) and overloads are told apart only by arity.
        final EventLoggerBuilder.Handler handler = handlers.get(EventLoggerBuilder.bindingKey(name, args.length));
        if (handler != null) {
            worker.executor.execute(new Runnable() {
                @Override
                public void run() {
                    handler.handle(args);
                }
            });
            return;
        }
        final Method method = method(name, args.length);
        worker.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The args array is captured as passed, so the method sees its contents at run
                    // time, not at dispatch time.
                    method.invoke(target, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // The target's own exception is rethrown without the reflection wrapper,
                    // inside an IllegalStateException.
                    throw new IllegalStateException(e.getCause());
                }
            }
        });
    }
}
