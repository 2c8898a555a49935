/*
 * Serializes a record as the builder's common JSON plus ids as a JSON array and items converted by
 * Counters.toJsonArray. Both are read from the builder when toJson runs.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsRequest extends RequestRecord {
    private final ItemsBuilder<?> builder;

    ItemsRequest(ItemsBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return builder.toJson(this).put("ids", new JSONArray(builder.ids))
                .put("items", Counters.toJsonArray(builder.items));
    }
}
