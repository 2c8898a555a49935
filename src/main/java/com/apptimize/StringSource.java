/*
 * A dependency with a timestamp and a string value, which jsonValue returns unchanged.
 */
package com.apptimize;

class StringSource extends Dependency {
    private final String value;

    StringSource(long timestamp, String value) {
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
