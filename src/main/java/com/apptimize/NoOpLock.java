/*
 * A ProcessLock whose acquire and release do nothing, so code written against ProcessLock can run
 * with no exclusion at all.
 */
package com.apptimize;

public class NoOpLock extends ProcessLock{
    @Override
    public void acquire() {

    }

    @Override
    public void release(){

    }
}
