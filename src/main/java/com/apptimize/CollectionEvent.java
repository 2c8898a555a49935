package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A named event counted when its conditions hold
public class CollectionEvent implements Node {
    private static final String key = "";

    private final String name;
    private final AnyConditions triggers;

    CollectionEvent(String name, AnyConditions triggers) {
        this.name = name;
        this.triggers = triggers;
    }

    static CollectionEvent fromJson(JSONObject json, AppContext context) throws JSONException {
        return new CollectionEvent(json.getString(key), AnyConditions.fromJson(json, context));
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject().put(key, name);
        triggers.writeTo(json);
        return json;
    }

    public String getName() {
        return name;
    }

    public List<TriggerCondition> getTriggers() {
        return triggers.getConditions();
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
