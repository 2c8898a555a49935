/*
 * A binding that holds an Integer, which may be null. getIntegerValue and getValue return the same
 * object, the latter typed as Object.
 */
package com.apptimize;

public class IntegerAttribute extends Binding {
    private final Integer value;

    public IntegerAttribute(String key, Integer value, boolean isDefault, AnyConditions anyConditions, AllConditions allConditions) {
        super(key, isDefault, anyConditions, allConditions);
        this.value = value;
    }

    public Integer getIntegerValue() {
        return value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
