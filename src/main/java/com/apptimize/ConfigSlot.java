package com.apptimize;

class ConfigSlot {
    final HookRegistry registry;
    SdkTask config;
    boolean active;

    ConfigSlot(final HookRegistry registry, final SdkTask config) {
        this.registry = registry;
        this.active = false;
        this.config = config;
    }
}
