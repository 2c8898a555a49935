/*
 * A store transaction that can also stage puts and removes, one at a time or by list.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface StoreEditor extends StoreTransaction {
    void put(String key, String value);

    void putAll(List<JSONObject> list);

    void remove(String key);

    void removeAll(List<RequestRecord> list);
}
