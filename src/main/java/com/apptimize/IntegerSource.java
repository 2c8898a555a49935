/*
 * A timestamped dependency holding an Integer. jsonValue reports it as is, so a null value gives
 * null.
 */
package com.apptimize;

class IntegerSource extends Dependency {
    private final Integer value;

    IntegerSource(long timestamp, Integer value) {
        super(timestamp);
        this.value = value;
    }

    Integer getValue() {
        return value;
    }

    @Override
    Object jsonValue() {
        return value;
    }
}
