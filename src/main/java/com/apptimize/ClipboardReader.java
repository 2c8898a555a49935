/*
 * A thread whose run method does no work of its own but posts a ClipReadTask wrapping this
 * instance to Dispatcher, so the task reaches the context and reference through it.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardReader extends Thread {
    final Context context;
    final AtomicReference clipRef;
    private static final String DISPATCH_LABEL;

    static {
        // The literal is unmasked with a repeating five-value XOR key.
        char[] charArray = "".toCharArray();
        for (int i2 = 0; i2 < charArray.length; i2++) {
            // The position modulo 5 picks which of the five key values masks this character.
            int i3 = i2 % 5;
            charArray[i2] = (char) (charArray[i2] ^ (i3 == 0 ? 94 : i3 == 1 ? 63 : i3 == 2 ? 106 : i3 == 3 ? 125 : 65));
        }
        DISPATCH_LABEL = new String(charArray).intern();
    }

    ClipboardReader(Context context, AtomicReference clipRef) {
        this.context = context;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        // Runs on this thread only long enough to post; the label comes from the static block
        // above.
        Dispatcher.post(ApptimizeUtils.logTag, new ClipReadTask(this), DISPATCH_LABEL);
    }
}
