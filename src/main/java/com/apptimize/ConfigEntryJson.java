/*
 * Builds the JSON form of a ConfigEntry from its config, name and app id.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigEntryJson extends JSONObject {
    ConfigEntryJson(ConfigEntry entry) throws JSONException {
        put("", entry.config.toJson());
        put("", entry.name);
        put("", entry.appId);
    }
}
