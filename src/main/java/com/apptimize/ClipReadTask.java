/*
 * An SdkTask that stores the clipboard's primary clip into the reader's shared reference, using
 * the reader's context to reach the clipboard service.
 */
package com.apptimize;

import android.content.ClipboardManager;
import android.content.Context;

// Reads the primary clip for a ClipboardReader into its reference.
final class ClipReadTask extends SdkTask {
    private final ClipboardReader reader;

    ClipReadTask(ClipboardReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) reader.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, the reference keeps its earlier value.
        if (clipboard != null) {
            // getPrimaryClip can return null when the clipboard is empty, and that null is then
            // stored.
            reader.clipRef.set(clipboard.getPrimaryClip());
        }
    }
}
