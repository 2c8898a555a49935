/*
 * Static helpers for the keys of variables and code blocks, alongside two mutable static fields.
 */
package com.apptimize;

final class BuildFlags {
    static boolean loopGuard;
    static int counter;

    // A variable or code block key as log messages show it
    static String formatKey(String key) {
        // Returns the key unchanged.
        return key;
    }

    // The key of a variable or code block: its kind's prefix, an optional qualifier, then its name
    static String composeKey(String prefix, String qualifier, String name) {
        // With prefix "p", qualifier "q" and name "n" this gives "pqn"; with a null qualifier it
        // gives "pn".
        return qualifier == null ? prefix + name : prefix + qualifier + name;
    }
}
