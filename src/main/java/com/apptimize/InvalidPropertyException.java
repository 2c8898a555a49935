/*
 * Unchecked, so it propagates without throws clauses; it carries only a message.
 */
package com.apptimize;

// A property given to Apptimize.setup that the SDK does not know, or whose value it cannot read
public class InvalidPropertyException extends RuntimeException {
    public InvalidPropertyException(String message) {
        super(message);
    }
}
