/*
 * A checked exception carrying only a message, such as an unsupported drawable's class name.
 */
package com.apptimize;

public class DrawableException extends Exception {

    public DrawableException(String message) {
        super(message);
    }
}
