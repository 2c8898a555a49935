package com.apptimize;

public class StringAttribute extends Binding {
    private final String value;

    public StringAttribute(String key, String value, boolean isDefault, Settings2 settings, Attributes attributes) {
        super(key, isDefault, settings, attributes);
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
