/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

public class PayloadParseException extends Exception {

    public PayloadParseException(String message) {
        super(message);
    }
}
