/*
 * Writes its test id into a JSON object under the first entry of keys; a null payload goes to
 * JSONObject.put as null, which drops the key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A payload item telling that showing the matched view takes part in a test: its payload is the test id.
public class ParticipationItem extends JsonItem {
    // hidden: the key of the test id
    static final String[] keys = {""};
    private final Long payload;

    public ParticipationItem(Long payload) {
        this.payload = payload;
    }

    public Long payload() {
        return payload;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], payload);
    }
}
