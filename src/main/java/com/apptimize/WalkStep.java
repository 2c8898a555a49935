/*
 * Keeps a value that changes as a walk enters and leaves nodes of one type. enter saves the
 * current value and computes a new one; leave pops the saved one back. Calls must nest like the
 * tree, each leave matching an enter on the same node, and nodes of other types change nothing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// A value computed per node of type T during a ChainBuilder walk, restored on the way back up
public abstract class WalkStep<T, R> {
    static int branchFlag;
    static int flag;

    private final Class<T> type;
    private final List<R> saved = new ArrayList<>();
    private R value;

    protected WalkStep(Class<T> type, R initial) {
        this.type = type;
        this.value = initial;
    }

    protected abstract R compute(T node);

    public R getValue() {
        return value;
    }

    void enter(Object node) {
        if (type.isInstance(node)) {
            saved.add(value);
            value = compute(type.cast(node));
        }
    }

    void leave(Object node) {
        if (type.isInstance(node)) {
            // An unmatched leave finds the list empty and throws IndexOutOfBoundsException.
            value = saved.remove(saved.size() - 1);
        }
    }
}
