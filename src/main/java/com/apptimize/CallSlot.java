/*
 * Pairs a hook registry with a task and an active flag, which starts as false.
 */
package com.apptimize;

class CallSlot {
    final HookRegistry registry;
    SdkTask task;
    boolean active;

    CallSlot(final HookRegistry registry, final SdkTask task) {
        this.registry = registry;
        this.active = false;
        this.task = task;
    }
}
