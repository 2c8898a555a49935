package com.apptimize;

class CallSlot {
    final HookRegistry registry;
    Callback3 task;
    boolean active;

    CallSlot(final HookRegistry registry, final Callback3 task) {
        this.registry = registry;
        this.active = false;
        this.task = task;
    }
}
