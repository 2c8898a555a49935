/*
 * post is only an alias for runTask; nothing is queued.
 */
package com.apptimize;

// Runs the public API's calls at once, on the calling thread; the running call's slot is active meanwhile
final class HookRegistry {
    private static final HookRegistry registry = new HookRegistry();

    static void post(SdkTask task) {
        runTask(task);
    }

    static void runTask(SdkTask task) {
        CallSlot slot = new CallSlot(registry, task);
        slot.active = true;
        try {
            slot.task.run();
        } finally {
            // Cleared in finally, so the flag ends false even when the task throws.
            slot.active = false;
        }
    }
}
