/*
 * Serializes a record as the builder's common JSON plus a value field holding textValue. org.json
 * drops that field when textValue is null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelledValue extends RequestRecord {
    private final TextValueBuilder<?> builder;

    LabelledValue(TextValueBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this).put("value", builder.textValue);
    }
}
