/*
 * A request record whose JSON is the builder's output for it, extended with the builder's interval
 * and timeout values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedValue extends RequestRecord {
    private final LongValueBuilder<?> builder;

    TimedValue(LongValueBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this).put("interval", builder.intervalMillis)
                .put("timeout", builder.timeoutMillis);
    }
}
