/*
 * Wraps a list of experiments and converts it to and from a JSON array that holds one nested JSON
 * array per experiment, leaving the per-element conversion to Experiment.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExperimentList {
    private List<Experiment> items;

    private ExperimentList(List<Experiment> list) {
        this.items = list;
    }

    public static ExperimentList empty() {
        return new ExperimentList(new ArrayList());
    }

    /**
     * Reads entries by index up to the array's length, so an empty array gives an empty list; when
     * BuildFlags.loopGuard is true only the first entry is read.
     */
    public static ExperimentList fromJson(JSONArray array) throws JSONException {
        boolean guard = BuildFlags.loopGuard;
        ArrayList list = new ArrayList();
        int i = 0;
        while (i != array.length()) {
            list.add(Experiment.fromJson(array.getJSONArray(i)));
            if (guard) {
                break;
            }
            i++;
        }
        return new ExperimentList(list);
    }

    public JSONArray toJson() {
        boolean guard = BuildFlags.loopGuard;
        JSONArray array = new JSONArray();
        for (Experiment experiment : this.items) {
            array.put(experiment.toJson());
            if (guard) {
                break;
            }
        }
        return array;
    }

    public List<Experiment> getItems() {
        return this.items;
    }
}
