/*
 * Turns a payload's JSON object into JsonItems. Every key outside the reserved list becomes a
 * JsonEntry of key and value. After that, a ParticipationItem is appended when its key holds a
 * number, and a ViewEvent when its type key holds a string.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Reads a payload's items back from its JSON object, in the form each item writes itself: a view event's type and
// test id and a participation's test id under their keys, each other key but the sessions' a property's value.
final class EventParser {
    static List<JsonItem> parseEvents(JSONObject json) throws JSONException {
        List<JsonItem> events = new ArrayList<JsonItem>();
        // Reserved keys are skipped in the generic pass because they are either read as typed
        // items below or belong to the sessions.
        List<String> reserved = Arrays.asList(PayloadBundle.s(0), PayloadBundle.s(1), ParticipationItem.keys[0],
                ViewEvent.keys[0], ViewEvent.keys[1]);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!reserved.contains(key)) {
                events.add(new JsonEntry(key, json.get(key)));
            }
        }
        // a key shared with the sessions (hidden keys) holds no number or type
        if (json.opt(ParticipationItem.keys[0]) instanceof Number) {
            events.add(new ParticipationItem(json.getLong(ParticipationItem.keys[0])));
        }
        if (json.opt(ViewEvent.keys[0]) instanceof String) {
            // The ViewEvent branch needs the test id: getLong throws JSONException when that key
            // is missing or not numeric, which fails the whole parse.
            events.add(new ViewEvent(json.getString(ViewEvent.keys[0]), json.getLong(ViewEvent.keys[1])));
        }
        return events;
    }
}
