/*
 * Serializes as the builder's JSON for this request, with the builder's window start, end and
 * length added under fixed keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowRequest extends RequestRecord {
    private final TimeWindowBuilder<?> builder;

    WindowRequest(TimeWindowBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // put returns the same object, so the three fields chain onto builder.toJson's result,
        // overwriting any key already there.
        return builder.toJson(this).put("windowStart", builder.windowStart)
                .put("windowEnd", builder.windowEnd).put("windowLength", builder.windowLength);
    }
}
