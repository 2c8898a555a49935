/*
 * Registers nothing: register accepts the registry and image cache and returns at once.
 */
package com.apptimize;

// A module of image-backed view properties; none is known for it yet.
final class ContextBindings {
    static void register(BindingRegistry registry, ImageCache images) {
    }
}
