/*
 * Parses variants from JSON and writes them back. fromJson chooses the subclass from the JSON type
 * of the value, and toJson writes any conditions followed by the subclass's writeValue output. A
 * variant is a leaf for visitors.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// One variant of a test: a value binding or a payload of changes
public abstract class Variant implements Node {
    static boolean bailOut;

    // key, value, isDefault, code-block marker
    static final String[] keys = {"", "", "", ""};

    final AnyConditions anyConditions;
    final AllConditions allConditions;

    Variant(AnyConditions anyConditions, AllConditions allConditions) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
    }

    static Variant fromJson(JSONObject json, AppContext context) throws JSONException {
        final AnyConditions anyConditions = AnyConditions.fromJson(json, context);
        final AllConditions allConditions = AllConditions.fromJson(json, context);
        final Object value = json.get(keys[1]);
        // The checks run in this order: object, whole number, other number, code-block flag,
        // string. A numeric value with the code-block flag set still becomes a number attribute.
        if (value instanceof JSONObject) {
            return new ContainerBinding(PayloadBundle.fromJson((JSONObject) value), anyConditions, allConditions);
        }
        final String key = json.getString(keys[0]);
        final boolean isDefault = json.optBoolean(keys[2]);
        if (value instanceof Integer || value instanceof Long) {
            // Long values are narrowed with intValue, so 4294967297 becomes 1.
            return new IntegerAttribute(key, ((Number) value).intValue(), isDefault, anyConditions, allConditions);
        }
        if (value instanceof Number) {
            return new DoubleAttribute(key, ((Number) value).doubleValue(), isDefault, anyConditions, allConditions);
        }
        if (json.optBoolean(keys[3])) {
            return new CodeBlockBinding(key, json.getString(keys[1]), isDefault, anyConditions, allConditions);
        }
        return new StringAttribute(key, json.getString(keys[1]), isDefault, anyConditions, allConditions);
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // Absent condition sets are left out of the JSON.
        if (anyConditions != null) {
            anyConditions.writeTo(json);
        }
        if (allConditions != null) {
            allConditions.writeTo(json);
        }
        writeValue(json);
        return json;
    }

    abstract void writeValue(JSONObject json) throws JSONException;

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
