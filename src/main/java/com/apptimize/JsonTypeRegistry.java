/*
 * Reads tagged JSON by taking the object's first key as the kind. It finds that kind's converter
 * in the map the subclass supplied, checks the value's JSON type, and delegates to the converter.
 * Writing is left entirely to the subclass's toJson, which can use wrap to build the tag.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Converts values of several kinds, each JSON tagged with the name of its kind: {type: json}.
public abstract class JsonTypeRegistry<T> implements Converter<JSONObject, T> {

    private final Map<String, Converter<?, ? extends T>> types;

    protected JsonTypeRegistry(Map<String, Converter<?, ? extends T>> types) {
        this.types = types;
    }

    protected JSONObject wrap(String type, JSONObject json) throws JSONException {
        return new JSONObject().put(type, json);
    }

    protected abstract JSONObject toJson(T value) throws JSONException;

    @Override
    public JSONObject serialize(T value) throws JSONException {
        return toJson(value);
    }

    @Override
    public T deserialize(JSONObject json) throws JSONException, PayloadParseException {
        Iterator<String> keys = json.keys();
        // An empty object fails with its own text as the message.
        if (!keys.hasNext()) {
            throw new PayloadParseException(json.toString());
        }
        // Only the first key in iteration order counts and any others are ignored. For example,
        // {"a":{},"b":{}} decodes through whichever key comes first.
        String type = keys.next();
        Converter<?, ? extends T> converter = types.get(type);
        if (converter == null) {
            // An unknown kind fails with that kind's name as the message.
            throw new PayloadParseException(type);
        }
        return deserializeWith(converter, json.get(type));
    }

    /**
     * Captures the converter's wildcard types so that its JSON type and its deserialize input
     * agree at compile time.
     */
    private static <S, V> V deserializeWith(Converter<S, V> converter, Object json) throws JSONException, PayloadParseException {
        // Guards the cast. For example, a converter expecting JSONObject that is given a string
        // fails here with the value's text, not with a ClassCastException.
        if (!converter.getJsonType().isInstance(json)) {
            throw new PayloadParseException(String.valueOf(json));
        }
        return converter.deserialize(converter.getJsonType().cast(json));
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }
}
