/*
 * A one-entry map holding the single key and value given to it.
 */
package com.apptimize;

import java.util.HashMap;

// The one attribute ExperimentManager.setAttribute sets
class AttributeSetter extends HashMap<String, Object> {
    AttributeSetter(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
