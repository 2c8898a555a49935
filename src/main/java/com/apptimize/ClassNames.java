/*
 * Gives an object's simple class name; a null object throws NullPointerException.
 */
package com.apptimize;

final class ClassNames {
    // A short label for the object's class
    static String nameOf(Object object) {
        return object.getClass().getSimpleName();
    }
}
