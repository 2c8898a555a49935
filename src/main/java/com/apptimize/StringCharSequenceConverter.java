/*
 * Converts CharSequence values to JSON strings and back. Serializing null yields "", so a null
 * value reads back as an empty string, and deserializing returns the same String object.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {

    @Override
    public String serialize(final CharSequence value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public CharSequence deserialize(final String value) {
        return value;
    }

    @Override
    public Class<String> getJsonType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getValueType() {
        return CharSequence.class;
    }
}
