package com.apptimize;

class ConfigSlot {
    final HookRegistry registry;
    Callback3 config;
    boolean active;

    ConfigSlot(final HookRegistry registry, final Callback3 config) {
        this.registry = registry;
        this.active = false;
        this.config = config;
    }
}
