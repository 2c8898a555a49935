/*
 * Declares two boolean queries, enabled and active, which implementers answer separately.
 */
package com.apptimize;

public interface Enableable {

    boolean isEnabled();

    boolean isActive();
}
