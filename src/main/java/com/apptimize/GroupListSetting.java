/*
 * Links GroupListStore to its SettingsStore. getValue turns the store's current map into JSON.
 * setValue rebuilds a fresh map from saved JSON and puts it into the store. shouldRemove reports
 * true when the map is empty. The store registers one instance with the object parser in its
 * constructor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Persists a GroupListStore's group lists as {url: [member, ...]}
class GroupListSetting implements SettingValue<JSONObject> {
    private final GroupListStore store;

    GroupListSetting(GroupListStore store) {
        this.store = store;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public JSONObject getValue() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : store.getGroupLists().entrySet()) {
            json.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return json;
    }

    @Override
    public void setValue(JSONObject json) {
        final Map<String, Set<String>> groupLists = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String url = keys.next();
                // A key whose value is not an array gives an empty member set rather than an
                // error, and members are read through optString.
                final JSONArray array = json.optJSONArray(url);
                final Set<String> members = new HashSet<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    members.add(array.optString(i));
                }
                groupLists.put(url, members);
            }
        }
        // Assigns the field directly under the store's own lock, so loading does not pass through
        // storeGroupLists and records no event.
        synchronized (store) {
            store.groupListsByUrl = Collections.unmodifiableMap(groupLists);
        }
    }

    @Override
    public boolean shouldRemove() {
        return store.getGroupLists().isEmpty();
    }
}
