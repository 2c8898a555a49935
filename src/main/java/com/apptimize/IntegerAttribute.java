package com.apptimize;

public class IntegerAttribute extends Binding {
    private final Integer value;

    public IntegerAttribute(String key, Integer value, boolean isDefault, Settings2 settings, Attributes attributes) {
        super(key, isDefault, settings, attributes);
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
