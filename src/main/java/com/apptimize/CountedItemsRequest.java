/*
 * Serializes a counted-items request from its builder: the builder's base JSON plus its snapshot
 * id, id list and counted items.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountedItemsRequest extends RequestRecord {
    private final CountedItemsBuilder<?> builder;

    CountedItemsRequest(CountedItemsBuilder<?> builder) {
        this.builder = builder;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Chaining works because JSONObject.put returns the same object it was called on.
        return builder.toJson(this).put("snapshotId", builder.snapshotId)
                .put("ids", new JSONArray(builder.ids)).put("items", Counters.toJsonArray(builder.items));
    }
}
