/*
 * A single accessor returning variants as key-value maps.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// The variant list targeting conditions may read
public interface ExperimentSource {
    List<Map<String, Object>> getVariants();
}
