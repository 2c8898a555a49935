/*
 * Runs SdkTasks synchronously behind a failure guard; the two-argument form also uses the tag as
 * the logged name.
 */
package com.apptimize;

// Runs a task now, on the calling thread; a failure is logged under the caller's tag and does not spread.
final class Dispatcher {
    static void post(String tag, SdkTask task) {
        post(tag, task, tag);
    }

    static void post(String tag, SdkTask task, String name) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.errorThrowable(tag, name, e);
        }
    }
}
