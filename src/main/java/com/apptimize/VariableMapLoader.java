/*
 * Loads, on demand, a map from Long keys to maps of variable names and values. A VariableMapTask
 * run through HookRegistry fills a reference that starts as null, so get() returns null unless the
 * task stores a map.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class VariableMapLoader extends DeferredValue<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;
    VariableMapLoader(ApptimizeOptions options) { this.options = options; }
    @Override
    public Map<Long, Map<String, Object>> get() {
        final AtomicReference<Map<Long, Map<String, Object>>> result = new AtomicReference<>(null);
        HookRegistry.runTask(new VariableMapTask(this, result));
        return result.get();
    }
}
