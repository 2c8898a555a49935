/*
 * When run on its own, removes this request's list of waiting tasks from the cache's callbacks map
 * and runs each of them in list order. Because the list is removed before the tasks run, a second
 * run for the same request finds nothing and does nothing.
 */
package com.apptimize;

import java.util.List;

// Runs, on the main thread, the callbacks waiting for one load of ImageCache.
class CompletionCallback implements Runnable {
    final ImageCache cache;
    final int requestId;

    CompletionCallback(ImageCache cache, int requestId) {
        this.cache = cache;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        List<SdkTask> waiting = cache.callbacks.remove(requestId);
        if (waiting != null) {
            for (SdkTask callback : waiting) {
                callback.run();
            }
        }
    }
}
