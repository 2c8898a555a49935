/*
 * Converts JSON numbers to Integer with intValue, so a fractional number is truncated (2.9 gives
 * 2); null stays null.
 */
package com.apptimize;

public class IntConverter implements Converter<Number, Integer> {

    @Override
    public Number serialize(Integer value) {
        // Integers go out unchanged, since Integer is a Number.
        return value;
    }

    @Override
    public Integer deserialize(Number json) {
        return json == null ? null : json.intValue();
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
