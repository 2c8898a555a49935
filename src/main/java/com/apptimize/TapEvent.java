package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A named event an experiment listens for
public class TapEvent implements Node {
    private static final String key = "";

    private final String name;

    TapEvent(String name) {
        this.name = name;
    }

    static TapEvent fromJson(JSONObject json, AppContext context) throws JSONException {
        return new TapEvent(json.getString(key));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(key, name);
    }

    public String getName() {
        return name;
    }

    // The bindings whose enrollment selects this event's test as winner; the parsed form holds none
    public List<Binding> getAttributes() {
        return null;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
