/*
 * Wraps a DeviceInfo and converts it to and from a JSON object that holds it under a single key.
 * fromJson and toJson therefore round-trip through DeviceInfo's own JSON form.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A format-3 condition entry with the payloads it brings
class Condition {
    private static final String key = "";

    final DeviceInfo config;

    Condition(DeviceInfo config) {
        this.config = config;
    }

    static Condition fromJson(JSONObject json) throws JSONException {
        return new Condition(DeviceInfo.fromJson(json.getJSONObject(key)));
    }

    Object toJson() throws JSONException {
        return new JSONObject().put(key, config.toJson());
    }
}
