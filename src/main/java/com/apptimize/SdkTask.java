/*
 * An abstract runnable whose two static ints are shared by every task; RuleTree.recordAll reads
 * state.
 */
package com.apptimize;

// Base of the SDK's tasks.
abstract class SdkTask implements Runnable {
    static int flowCount;
    static int state;

    @Override
    public abstract void run();
}
