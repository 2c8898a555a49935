/*
 * Serializes the request through its builder's shared JSON and adds the builder's name under
 * "name".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NameRequest extends RequestRecord {
    private final NameBuilder<?> builder;

    NameRequest(NameBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this).put("name", builder.name);
    }
}
