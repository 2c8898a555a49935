/*
 * read returns the string stored under a key.
 */
package com.apptimize;

// A transaction on a settings store: commit() makes it take effect, close() ends it.
public interface StoreTransaction {
    String read(String key);

    void commit();

    void close();
}
