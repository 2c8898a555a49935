package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects key/value properties per call target
 */
class NestedPropertyHandler extends HookHandler {

    /**
     * parent interceptor
     */
    final EventInterceptor owner;

    /**
     * a map of the properties so far
     */
    final Map<Object, Map<String, String>> properties;

    /**
     * initialize handler
     */
    NestedPropertyHandler(final EventInterceptor owner, final Map<Object, Map<String, String>> properties) {
        this.owner = owner;
        this.properties = properties;
    }

    /**
     * handle properties calls by adding them to the internal properties map
     */
    @Override
    public void handle(final Method method, final Object o, final Object[] forwardingArguments) {

        // initialize per-target property hashmaps
        if (!this.properties.containsKey(o)) {
            this.properties.put(o, new HashMap<String, String>());
        }

        // update the map with the new property value
        this.properties.get(o).put((String) forwardingArguments[0], (String) forwardingArguments[1]);
    }
}
