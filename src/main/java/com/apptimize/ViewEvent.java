/*
 * Holds an event type and a Long payload, both fixed at construction, and writes both into
 * whatever JSON object the caller hands to writeJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A payload item reporting a test id when the matched view starts or stops (its type).
public class ViewEvent extends JsonItem {
    // hidden: the keys of the type and the test id
    static final String[] keys = {"", ""};
    private final String type;
    private final Long payload;

    public ViewEvent(String type, Long payload) {
        this.type = type;
        this.payload = payload;
    }

    public String type() {
        return type;
    }

    public Long payload() {
        return payload;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], type);
        // A null payload goes to put as is, and org.json's put with a null value removes the key
        // instead of storing it.
        json.put(keys[1], payload);
    }
}
