package com.apptimize;

// A module of view properties; none is known for it yet.
final class CommonBindings {
    static void register(BindingRegistry registry) {
    }
}
