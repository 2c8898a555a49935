/*
 * Reads the file that StorageUtils finds for the key into out, together with its last-modified
 * time, when the file exists. A read store then deletes the file, so its content is handed out
 * once. A write store keeps the file but empties it, or creates it empty, which also gives it a
 * new modification time.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

// Opens a file store: hands out what the file held, then removes it, or for a write store marks it with the current time.
class StoreOpener implements Runnable {
    private final Context context;
    private final String key;
    private final AtomicReference<CacheEntry> out;
    private final boolean isWriteStore;

    StoreOpener(Context context, String key, AtomicReference<CacheEntry> out, boolean isWriteStore) {
        this.context = context;
        this.key = key;
        this.out = out;
        this.isWriteStore = isWriteStore;
    }

    @Override
    public void run() {
        File file = StorageUtils.getFile(context, key);
        // out stays unchanged when there is no file.
        if (file.isFile()) {
            out.set(new CacheEntry(new Date(file.lastModified()), CommonUtils.readFile(file)));
            if (!isWriteStore) {
                file.delete();
            }
        }
        if (isWriteStore) {
            try {
                // Opening without append empties an existing file.
                new FileOutputStream(file).close();
            } catch (IOException e) {
                // the store stays unmarked
            }
        }
    }
}
