/*
 * Declares the contract only; none of the four steps has a default behaviour.
 */
package com.apptimize;

// A persisted store: checksum of its state, load from and save to storage, then the after-save hook.
public interface PersistedStore {
    long checksum();

    void load();

    void save();

    void onSaved();
}
