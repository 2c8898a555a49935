/*
 * Wraps another JSONObject converter for DrawableValue models and adds an extra merge step in each
 * direction. Serializing passes the delegate's output to the model's mergeJson. Deserializing
 * passes fields extracted from the input to the newly built model.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelJsonConverter<E extends DrawableValue> implements Converter<JSONObject, E> {


    /**
     * The return type is raw, so callers get no compile-time check on E.
     */
    public static <E extends DrawableValue> ModelJsonConverter of(Converter<JSONObject, E> delegate) {
        return new ModelJsonConverter<E>(delegate);
    }

    private Converter<JSONObject, E> delegate;

    private ModelJsonConverter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject serialize(E model) throws JSONException {
        JSONObject json = delegate.serialize(model);
        // The delegate's object goes into mergeJson, and that same object is returned.
        model.mergeJson(json);
        return json;
    }

    @Override
    public E deserialize(JSONObject json) throws JSONException, PayloadParseException {
        E model = delegate.deserialize(json);
        // The delegate builds the model first, and only then does it receive the fields that
        // JsonModels.extractFields pulls from the input.
        model.mergeJson(JsonModels.extractFields(json));
        return model;
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getValueType() {
        return delegate.getValueType();
    }

}
