/*
 * A Binding holding a Double; getValue and getDoubleValue return the same boxed object, which may
 * be null.
 */
package com.apptimize;

public class DoubleAttribute extends Binding {
    private final Double value;

    public DoubleAttribute(String key, Double value, boolean isDefault, AnyConditions anyConditions, AllConditions allConditions) {
        super(key, isDefault, anyConditions, allConditions);
        this.value = value;
    }

    public Double getDoubleValue() {
        return value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
