/*
 * The Dependency for non-integer numbers; its Double is also the value toJson writes.
 */
package com.apptimize;

class DoubleSource extends Dependency {
    private final Double value;

    DoubleSource(long timestamp, Double value) {
        super(timestamp);
        this.value = value;
    }

    Double getValue() {
        return value;
    }

    @Override
    Object jsonValue() {
        return value;
    }
}
