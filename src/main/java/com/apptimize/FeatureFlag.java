/*
 * A named node holding an AnyConditions set. fromJson reads the name and the conditions from the
 * same JSON object, and toJson writes both back into one object through writeTo. As a visitor node
 * it hands itself to the visitor and reports no children.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A feature flag by name: on when one of its conditions holds
public class FeatureFlag implements Node {
    private static final String key = "";

    private final String name;
    private final AnyConditions triggers;

    FeatureFlag(String name, AnyConditions triggers) {
        this.name = name;
        this.triggers = triggers;
    }

    static FeatureFlag fromJson(JSONObject json, AppContext context) throws JSONException {
        return new FeatureFlag(json.getString(key), AnyConditions.fromJson(json, context));
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject().put(key, name);
        // The conditions are written into the same object as the name, not nested, matching how
        // fromJson reads them.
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
        // Double dispatch: the visitor's accept overload for FeatureFlag decides the result.
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
