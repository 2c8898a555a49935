package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Reads a payload's items back from its JSON object. The item kinds (JsonItem subclasses) are not in the tree yet,
// so none is recognised and the list stays empty.
final class EventParser {
    static List<JsonItem> parseEvents(JSONObject json) throws JSONException {
        return new ArrayList<JsonItem>();
    }
}
