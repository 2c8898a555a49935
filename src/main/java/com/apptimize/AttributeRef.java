/*
 * A named value with an optional main Dependency and a list of further sources, read from and
 * written to JSON under the three keys. fromJson parses the main object and the sources array when
 * they are present, and toJson writes them back in the same shape.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A format-3 named value: its current source and the other sources it was given
public class AttributeRef {
    // name, main source, other sources
    private static final String[] keys = {"", "", ""};

    private final String name;
    private final Dependency mainSource;
    /**
     * fromJson always passes a list, empty when the JSON has none; the constructor keeps whatever
     * list it is given, without copying it.
     */
    private final List<Dependency> sources;

    AttributeRef(String name, Dependency mainSource, List<Dependency> sources) {
        this.name = name;
        this.mainSource = mainSource;
        this.sources = sources;
    }

    static AttributeRef fromJson(JSONObject json, AppContext context) throws JSONException {
        // Optional: a missing main object gives a null main source.
        final JSONObject main = json.optJSONObject(keys[1]);
        final List<Dependency> sources = new ArrayList<>();
        // A missing array leaves the list empty rather than null, so getSources and toJson can
        // iterate it safely on this path.
        final JSONArray array = json.optJSONArray(keys[2]);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An array element that is not an object throws JSONException, which aborts the
                // whole parse.
                sources.add(Dependency.fromJson(array.getJSONObject(i)));
            }
        }
        // The name is required: getString throws JSONException when it is missing.
        return new AttributeRef(json.getString(keys[0]), main == null ? null : Dependency.fromJson(main), sources);
    }

    Object toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(keys[0], name);
        // The main source is written only when present, while the sources array is always written,
        // even when it is empty.
        if (mainSource != null) {
            json.put(keys[1], mainSource.toJson());
        }
        final JSONArray array = new JSONArray();
        for (Dependency source : sources) {
            array.put(source.toJson());
        }
        json.put(keys[2], array);
        return json;
    }

    public String getName() {
        return name;
    }

    Iterable<Dependency> getSources() {
        return sources;
    }

    Dependency getMainSource() {
        return mainSource;
    }

    /**
     * Returns the same object as getMainSource.
     */
    Dependency getDependency() {
        return mainSource;
    }
}
