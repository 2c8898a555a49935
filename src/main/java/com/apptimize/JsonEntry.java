/*
 * Holds one name and value and writes them as one key of the payload object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A payload item setting one view property to a JSON value.
public class JsonEntry extends JsonItem {
    private final String name;
    private final Object value;

    public JsonEntry(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // put overwrites an existing key of the same name, so a later entry wins. org.json removes
        // the key when the value is null.
        json.put(name, value);
    }
}
