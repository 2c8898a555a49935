/*
 * Base for values computed on demand: each subclass supplies get(), and each instance keeps the
 * name that ClassNames.nameOf gives for it at construction.
 */
package com.apptimize;

public abstract class DeferredValue<E> implements Resolvable<E> {
    private String name = ClassNames.nameOf(this);
    public static int flags;
    public String getName() { return this.name; }
}
