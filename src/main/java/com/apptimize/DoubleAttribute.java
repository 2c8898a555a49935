package com.apptimize;

public class DoubleAttribute extends Binding {
    private final Double value;

    public DoubleAttribute(String key, Double value, boolean isDefault, Settings2 settings, Attributes attributes) {
        super(key, isDefault, settings, attributes);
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
