/*
 * Serializes through the builder and adds its name and its options as a nested JSON object; null
 * options go to JSONObject.put as null, which removes the key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedMapRequest extends RequestRecord {
    private final NamedMapBuilder<?> builder;

    NamedMapRequest(NamedMapBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this).put("name", builder.name)
                .put("options", builder.options == null ? null : new JSONObject(builder.options));
    }
}
