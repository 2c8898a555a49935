/*
 * A request record whose JSON is built entirely by its BasicBuilder, which receives this request.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicRequest extends RequestRecord {
    private final BasicBuilder<?> builder;

    BasicRequest(BasicBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this);
    }
}
