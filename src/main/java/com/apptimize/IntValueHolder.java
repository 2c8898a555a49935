/*
 * Serializes a record as the builder's common JSON plus a value field. That field holds the
 * builder's intValue as read at serialization time, not at construction.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class IntValueHolder extends RequestRecord {
    private final IntValueBuilder<?> builder;

    IntValueHolder(IntValueBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this).put("value", builder.intValue);
    }
}
