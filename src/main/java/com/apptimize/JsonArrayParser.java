/*
 * Parses JSON text into an org.json JSONArray and lets JSONException through on malformed input.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements Parser<JSONArray> {

    @Override
    public JSONArray parse(String jsonString) throws JSONException {
        return new JSONArray(jsonString);
    }

}
