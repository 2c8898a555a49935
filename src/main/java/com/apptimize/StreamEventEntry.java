package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One previewed test for the editor: its id and how its targeting and source evaluate.
class StreamEventEntry extends JSONObject {
    StreamEventEntry(CommandChannel owner, Long id, TargetedItem event, TargetingSnapshot store) throws JSONException {
        put("id", id);
        put("target", event.getTargetJson(store));
        put("source", event.getSourceJson(store));
    }
}
