package com.apptimize;

import org.json.JSONObject;

final class JsonObjectParser implements Parser<JSONObject> {

    @Override
    public JSONObject parse(String jsonString) {
        return new JSONObject(jsonString);
    }

}
