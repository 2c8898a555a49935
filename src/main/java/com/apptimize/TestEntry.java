/*
 * The entry is built in the constructor by asking the item for its target and source JSON against
 * the same snapshot; a JSONException from either call aborts the construction.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One previewed test for the editor: its id and how its targeting and source evaluate.
class TestEntry extends JSONObject {
    TestEntry(CommandChannel owner, Long id, TargetedItem test, TargetingSnapshot store) throws JSONException {
        put("id", id);
        put("target", test.getTargetJson(store));
        put("source", test.getSourceJson(store));
    }
}
