/*
 * A single persist operation with no arguments and no result.
 */
package com.apptimize;

interface Persister {
    void persist();
}
