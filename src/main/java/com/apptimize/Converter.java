/*
 * Two-way conversion between a JSON value and a typed value; the class getters let callers check
 * types before casting.
 */
package com.apptimize;

import org.json.JSONException;

// Turns a JSON-side value S into an Android-side value T and back.
public interface Converter<S, T> {

    S serialize(T value) throws JSONException;

    T deserialize(S json) throws JSONException, PayloadParseException;

    Class<S> getJsonType();

    Class<? extends T> getValueType();
}
