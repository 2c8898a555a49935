/*
 * Abstract lock with an acquire/release pair. PidFileLock and NoOpLock implement it, and TAG is
 * the log tag their messages use.
 */
package com.apptimize;

import java.io.IOException;

public abstract class ProcessLock {
    public abstract void acquire();
    public abstract void release() throws IOException;

    static final String TAG=ProcessLock.class.getSimpleName();
}
