/*
 * register leaves the given BindingRegistry unchanged.
 */
package com.apptimize;

// A module of view properties; none is known for it yet.
final class ExtraBindings {
    static void register(BindingRegistry registry) {
    }
}
