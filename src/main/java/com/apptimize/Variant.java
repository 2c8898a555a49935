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

    final Settings2 settings;
    final Attributes attributes;

    Variant(Settings2 settings, Attributes attributes) {
        this.settings = settings;
        this.attributes = attributes;
    }

    static Variant fromJson(JSONObject json, AppContext context) throws JSONException {
        final Settings2 settings = Settings2.fromJson(json, context);
        final Attributes attributes = Attributes.fromJson(json, context);
        final Object value = json.get(keys[1]);
        if (value instanceof JSONObject) {
            return new ContainerBinding(PayloadBundle.fromJson((JSONObject) value), settings, attributes);
        }
        final String key = json.getString(keys[0]);
        final boolean isDefault = json.optBoolean(keys[2]);
        if (value instanceof Integer || value instanceof Long) {
            return new IntegerAttribute(key, ((Number) value).intValue(), isDefault, settings, attributes);
        }
        if (value instanceof Number) {
            return new DoubleAttribute(key, ((Number) value).doubleValue(), isDefault, settings, attributes);
        }
        if (json.optBoolean(keys[3])) {
            return new BooleanAttribute(key, json.getString(keys[1]), isDefault, settings, attributes);
        }
        return new StringAttribute(key, json.getString(keys[1]), isDefault, settings, attributes);
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        if (settings != null) {
            settings.writeTo(json);
        }
        if (attributes != null) {
            attributes.writeTo(json);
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
