/*
 * Reads a variable of any type on demand. get() seeds a reference with the default and has an
 * ObjectVariableTask, run through HookRegistry, fill it from the ApptimizeVar and options. It
 * returns whatever the reference holds once runTask returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVariableResolver extends DeferredValue<Object> {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;
    ObjectVariableResolver(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object get() {
        // The reference is raw so the task can store any Object; the default stays if the task
        // stores nothing.
        final AtomicReference result = new AtomicReference<>(defaultValue);
        HookRegistry.runTask(new ObjectVariableTask(this, result));
        return result.get();
    }
}
