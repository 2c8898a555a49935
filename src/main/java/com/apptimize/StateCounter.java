/*
 * Holds one static int counter with no logic of its own.
 */
package com.apptimize;

class StateCounter {
    static int value;
}
