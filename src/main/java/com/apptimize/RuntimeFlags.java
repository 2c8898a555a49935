/*
 * Holds one static boolean, branchFlag, with no logic of its own.
 */
package com.apptimize;

final class RuntimeFlags {
    static boolean branchFlag;
}
