/*
 * Evaluates every flag's conditions against a targeting snapshot and swaps in a freshly built
 * name-to-boolean map, which readers then receive.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Feature flags: each named event of the metadata is on when one of its conditions holds
public class FeatureFlagStore {
    private Map<String, Boolean> flags = Collections.emptyMap();

    synchronized void evaluate(List<FeatureFlag> events, TargetingSnapshot records) {
        Map<String, Boolean> result = new HashMap<>();
        for (FeatureFlag event : events) {
            boolean on = false;
            for (TriggerCondition condition : event.getTriggers()) {
                // A null or false result counts as not met, and the first true one ends the scan.
                // A flag with no conditions maps to false.
                if (Boolean.TRUE.equals(condition.evaluate(records))) {
                    on = true;
                    break;
                }
            }
            // Flags sharing a name overwrite each other, so the later one in the list wins.
            result.put(event.getName(), on);
        }
        // The whole map is replaced at once, so getFlags never returns a half-built result.
        flags = result;
    }

    synchronized Map<String, Boolean> getFlags() {
        return flags;
    }
}
