/*
 * Copies a JSON array's elements into a list in order and writes them back as a new JSONArray, so
 * a round trip keeps the sequence of values.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// One entry of an ExperimentList, kept as its list of values
class Experiment {
    private final List<Object> values;

    private Experiment(List<Object> values) {
        this.values = values;
    }

    static Experiment fromJson(JSONArray array) throws JSONException {
        final List<Object> values = new ArrayList<>();
        // Elements are taken with get, so nested arrays and objects are kept as org.json values
        // rather than converted.
        for (int i = 0; i < array.length(); i++) {
            values.add(array.get(i));
        }
        return new Experiment(values);
    }

    Object toJson() {
        return new JSONArray(values);
    }
}
