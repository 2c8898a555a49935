package com.apptimize;

public interface Callback2 {
    /**
     * Executes this callback.
     */
    public abstract void execute();
}
