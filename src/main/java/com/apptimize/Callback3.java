package com.apptimize;

// Base of the SDK's tasks.
abstract class Callback3 implements Runnable {
    static int flowCount;
    static int state;

    @Override
    public abstract void run();
}
