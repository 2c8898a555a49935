/*
 * Holds three long counters and turns them into org.json values for serialization. toJson writes
 * one counter set as a JSONObject, and toJsonArray maps a list of them, in order, into a
 * JSONArray.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable triplet of counters. */
public class Counters implements Serializable {
    static int count;
    static int instanceCount;
    private final long first;
    private final long second;
    private final long third;

    Counters(final long first, final long second, final long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Puts the three fields in the order first, second, third; with a repeated key, a later put
     * replaces the earlier value.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("", first);
        json.put("", second);
        json.put("", third);
        return json;
    }

    static JSONArray toJsonArray(List<Counters> list) throws JSONException {
        final JSONArray array = new JSONArray();
        // A null list produces an empty JSONArray rather than an exception.
        if (list != null) {
            for (Counters counters : list) {
                array.put(counters.toJson());
            }
        }
        return array;
    }

    long getFirst() {
        return first;
    }

    long getSecond() {
        return second;
    }

    long getThird() {
        return third;
    }
}
