/*
 * A RequestRecord whose JSON form is produced by its ConfigBuilder, which is passed this request
 * itself.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRequest extends RequestRecord {
    private final ConfigBuilder<?> builder;

    ConfigRequest(ConfigBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this);
    }
}
