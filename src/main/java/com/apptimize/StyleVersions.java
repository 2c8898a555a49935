/*
 * Compares two optional versions: two nulls count as equal, and a single null counts as different.
 */
package com.apptimize;

final class StyleVersions {
    // True while the rules are still the generation the styles were loaded against.
    static boolean isCurrent(Integer current, Integer captured) {
        return current == null ? captured == null : current.equals(captured);
    }
}
