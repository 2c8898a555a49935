/*
 * The depth is held in the object that PerThreadState's get returns; enter and exit must be
 * paired, for example in try/finally, or isPending stays wrong.
 */
package com.apptimize;

// Counts, per thread, the calls that have entered and not yet left.
class PendingTaskCounter {
    private final PerThreadState state = new PerThreadState(this);

    void enter() {
        state.get().depth++;
    }

    void exit() {
        state.get().depth--;
    }

    boolean isPending() {
        return state.get().depth > 0;
    }
}
