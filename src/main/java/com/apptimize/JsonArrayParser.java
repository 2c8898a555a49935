package com.apptimize;

import org.json.JSONArray;

final class JsonArrayParser implements Parser<JSONArray> {

    @Override
    public JSONArray parse(String jsonString) {
        return new JSONArray(jsonString);
    }

}
