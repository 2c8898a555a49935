/*
 * A predicate over attribute map entries; true means the entry is in scope.
 */
package com.apptimize;

import java.util.Map;

public interface EntryFilter {
    boolean matches(Map.Entry<String, Object> entry);
}
