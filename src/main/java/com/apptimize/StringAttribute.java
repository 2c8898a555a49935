/*
 * A binding with a string value: getValue and getStringValue return the same string, and the key,
 * default flag and conditions go to Binding.
 */
package com.apptimize;

public class StringAttribute extends Binding {
    private final String value;

    public StringAttribute(String key, String value, boolean isDefault, AnyConditions anyConditions, AllConditions allConditions) {
        super(key, isDefault, anyConditions, allConditions);
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
