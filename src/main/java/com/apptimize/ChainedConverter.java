/*
 * Builds a Converter from S to T by composing two converters. serialize runs inner and then outer;
 * deserialize runs outer and then inner.
 */
package com.apptimize;

import org.json.JSONException;

// Chains two converters: JSON S -> M by outer, then M -> T by inner.
public class ChainedConverter {

    /**
     * The JSON type comes from outer and the value type from inner: outer String to Integer with
     * inner Integer to Color gives a converter from String to Color.
     */
    public static <S, M, T> Converter<S, T> of(final Converter<M, T> inner, final Converter<S, M> outer) {
        return new Converter<S, T>() {
            @Override
            public S serialize(T value) throws JSONException {
                return outer.serialize(inner.serialize(value));
            }

            @Override
            public T deserialize(S json) throws JSONException, PayloadParseException {
                // An exception from either step propagates unchanged, and inner does not run when
                // outer fails.
                return inner.deserialize(outer.deserialize(json));
            }

            @Override
            public Class<S> getJsonType() {
                return outer.getJsonType();
            }

            @Override
            public Class<? extends T> getValueType() {
                return inner.getValueType();
            }
        };
    }
}
