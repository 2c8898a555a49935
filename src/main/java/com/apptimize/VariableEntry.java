/*
 * Built in the constructor: the key is the one passed in, the type is turned into text with
 * String.valueOf, which gives the text null for a null type, and the value goes through
 * JSONObject.wrap.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One registered variable for the editor.
class VariableEntry extends JSONObject {
    VariableEntry(CommandChannel owner, ApptimizeVar<?> variable, String key, Object value) throws JSONException {
        put("key", key);
        put("subKey", VariableAccess.getSubKey(variable));
        put("type", String.valueOf(VariableAccess.getType(variable)));
        put("value", JSONObject.wrap(value));
    }
}
