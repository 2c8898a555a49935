/*
 * Wraps a timestamped list of ConfigEntry objects as a Dependency; the list is held as given,
 * without copying, getEntries and getValue both return it, and jsonValue serializes it as a JSON
 * array.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;

// A list of app-specific entries, each carrying payloads
class ListSource extends Dependency {
    private final List<ConfigEntry> entries;

    ListSource(long timestamp, List<ConfigEntry> entries) {
        super(timestamp);
        this.entries = entries;
    }

    List<ConfigEntry> getEntries() {
        return entries;
    }

    List<ConfigEntry> getValue() {
        return entries;
    }

    @Override
    Object jsonValue() throws JSONException {
        return ConfigEntry.toJsonArray(entries);
    }
}
