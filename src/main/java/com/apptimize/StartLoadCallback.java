/*
 * An SdkTask whose run does nothing; it only holds the image cache it was given.
 */
package com.apptimize;

// Ends a one-image load started by ImageCache's handler: the image is cached by then, nothing waits on it.
class StartLoadCallback extends SdkTask {
    final ImageCache cache;

    StartLoadCallback(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
    }
}
