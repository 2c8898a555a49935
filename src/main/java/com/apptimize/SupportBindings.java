/*
 * Its register method leaves the given registry as it was.
 */
package com.apptimize;

// A module of view properties; none is known for it yet.
final class SupportBindings {
    static void register(BindingRegistry registry) {
    }
}
