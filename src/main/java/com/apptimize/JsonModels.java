/*
 * Helper for model parsing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonModels {

    // The fields a model keeps of the JSON it was read from: a copy of them all.
    static JSONObject extractFields(JSONObject json) throws JSONException {
        // Round-trips the object through text, so the copy shares no nested objects with the
        // input.
        return new JSONObject(json.toString());
    }
}
