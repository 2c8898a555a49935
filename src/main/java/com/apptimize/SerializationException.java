/*
 * A checked exception that only wraps its cause.
 */
package com.apptimize;

// A view property could not be read.
class SerializationException extends Exception {
    SerializationException(Throwable cause) {
        super(cause);
    }
}
