/*
 * A single static abort flag, shared across the process and false until set.
 */
package com.apptimize;

class LoopControl {
    static boolean abort;
}
