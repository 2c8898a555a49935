/*
 * Holds one package-wide static int that starts at zero; nothing in this class changes it.
 */
package com.apptimize;

final class InstanceCounter {
    static int count;
}
