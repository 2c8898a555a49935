/*
 * Gives each thread its own ThreadTaskState, created with a null argument on that thread's first
 * get(). It also carries one PendingTaskCounter shared by all threads.
 */
package com.apptimize;

class PerThreadState extends ThreadLocal<ThreadTaskState> {
    final PendingTaskCounter counter;

    PerThreadState(PendingTaskCounter counter) {
        super();
        this.counter = counter;
    }

    @Override
    public ThreadTaskState initialValue() {
        return new ThreadTaskState(null);
    }
}
