/*
 * A Dependency that holds a method name and uses it as its JSON value.
 */
package com.apptimize;

// A format-3 code block: the name of the method to run
class CodeBlockSource extends Dependency {
    private final String value;

    CodeBlockSource(long timestamp, String value) {
        // The timestamp is kept by the Dependency base class.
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
