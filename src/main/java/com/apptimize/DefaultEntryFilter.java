/*
 * Matches unconditionally, ignoring both the key and the value of each entry.
 */
package com.apptimize;

import java.util.Map;

// The unrestricted scope: every stored attribute.
class DefaultEntryFilter implements EntryFilter {
    @Override
    public boolean matches(Map.Entry<String, Object> entry) {
        return true;
    }
}
