/*
 * Each call to get may work the value out again; nothing here caches it.
 */
package com.apptimize;

// A value worked out when asked for
interface Resolvable<E> {
    E get();
}
