/*
 * A thin read view handed out by GroupListStore.createSnapshot. Each call reads the store's map at
 * that moment, so it sees later replacements rather than a frozen copy.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

// Read access to the group lists of a GroupListStore
public class GroupListSnapshot {
    private final GroupListStore store;

    GroupListSnapshot(GroupListStore store) {
        this.store = store;
    }

    public Map<String, Set<String>> getGroupLists() {
        return store.getGroupLists();
    }
}
