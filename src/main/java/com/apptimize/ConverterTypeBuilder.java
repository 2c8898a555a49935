/*
 * Collects named field types and turns them into a JSONObject ConverterType; insertion order is
 * kept, and a repeated name replaces the earlier type in its old position.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConverterTypeBuilder {

    private final Map<String, ConverterType<?>> fields = new LinkedHashMap<String, ConverterType<?>>();

    public ConverterTypeBuilder add(String name, ConverterType<?> type) {
        fields.put(name, type);
        return this;
    }

    /**
     * The built type holds this builder's map itself, so fields added afterwards appear in it too.
     */
    public ConverterType<JSONObject> build() {
        return new ConverterType<JSONObject>(JSONObject.class, fields);
    }
}
