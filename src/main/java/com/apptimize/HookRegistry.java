package com.apptimize;

// Runs the public API's calls at once, on the calling thread; the running call's slot is active meanwhile
final class HookRegistry {
    private static final HookRegistry registry = new HookRegistry();

    static void post(SdkTask task) {
        runTask(task);
    }

    static void runTask(SdkTask task) {
        ConfigSlot slot = new ConfigSlot(registry, task);
        slot.active = true;
        try {
            slot.config.run();
        } finally {
            slot.active = false;
        }
    }
}
