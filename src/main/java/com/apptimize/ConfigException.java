/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

class ConfigException extends Exception {
    ConfigException(String message) {
        super(message);
    }
}
