/*
 * Provides pass-through converters: serialize and deserialize return their argument unchanged, and
 * the given class is reported as both the JSON type and the value type.
 */
package com.apptimize;

final class IdentityConverter {
    // A converter for values that are the same on both sides.
    static <T> Converter<T, T> of(final Class<T> type) {
        // Each call makes a new anonymous instance.
        return new Converter<T, T>() {
            @Override
            public T serialize(T value) {
                return value;
            }

            @Override
            public T deserialize(T json) {
                return json;
            }

            @Override
            public Class<T> getJsonType() {
                return type;
            }

            @Override
            public Class<? extends T> getValueType() {
                return type;
            }
        };
    }
}
