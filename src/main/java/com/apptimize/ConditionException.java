/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

class ConditionException extends Exception {
    ConditionException(String message) {
        super(message);
    }
}
