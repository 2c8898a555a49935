/*
 * fromJson builds a record from three named fields, and toJson wraps it back in a DeviceInfoJson,
 * so both sides use DeviceInfoJson.STRINGS for their keys.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// An app key with the payloads and value it brings; its JSON form is DeviceInfoJson.
class DeviceInfo {
    final String appKey;
    final List<PayloadBundle> payloads;
    final Object value;

    DeviceInfo(String appKey, List<PayloadBundle> payloads, Object value) {
        this.appKey = appKey;
        this.payloads = payloads;
        this.value = value;
    }

    static DeviceInfo fromJson(JSONObject json) throws JSONException {
        // The key and payload array are required, since getString and getJSONArray throw when they
        // are absent; the value is optional and null when missing.
        return new DeviceInfo(json.getString(DeviceInfoJson.STRINGS[0]),
                PayloadBundle.fromJsonArray(json.getJSONArray(DeviceInfoJson.STRINGS[1])),
                json.opt(DeviceInfoJson.STRINGS[2]));
    }

    JSONObject toJson() throws JSONException {
        return new DeviceInfoJson(this);
    }
}
