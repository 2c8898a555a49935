package com.apptimize;

class BooleanSource extends Dependency {
    private final String value;

    BooleanSource(long timestamp, String value) {
        super(timestamp);
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    Object jsonValue() {
        return value;
    }
}
