/*
 * Static helpers: a lazily cached install id, the current app key, trimming of an image cache
 * directory, null-aware equality, reading a file as text, casting map values, and counting
 * non-null values.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

// Small shared helpers.
final class CommonUtils {
    // The app key the SDK was started with (set by the start-up code).
    static volatile String currentAppKey;

    /**
     * Volatile, so an id cached by one thread is seen by the others; two threads racing on first
     * use may both read the persisted id.
     */
    private static volatile String id;

    // This install's persisted id, kept in the KeyValueStore; read once per process.
    static String getId() {
        if (id == null) {
            // Needs the KeyValueStore to have its context; a null result is not cached, so the
            // next call reads the id again.
            id = ApptimizeUtils.getPersistedId(KeyValueStore.getInstance().getContext(), null);
        }
        return id;
    }

    static String appKey() {
        return currentAppKey;
    }

    // Trims an image cache directory left by earlier runs to the disk cache's size
    static void trimImageCache(File directory) {
        DiskCache cache = new DiskCache(null, null);
        // Opening the directory and then flushing is what trims it; the cache object is not kept
        // afterwards.
        cache.open(directory);
        cache.flush();
    }

    static boolean areEqual(Object a, Object b) {
        // Two nulls are equal, and a null never equals a non-null.
        return a == null ? b == null : a.equals(b);
    }

    // The file's text, or null when it cannot be read.
    static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The bytes are decoded with the platform's default charset.
            return new String(CryptoUtils.readStream(in));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static <T> Map<String, T> castValues(Map<?, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A key that is not a String, or a value that is not of the given type, throws
            // ClassCastException; a null value passes through as null.
            result.put((String) entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }

    /**
     * (a, null, b) gives 2, and no arguments give 0.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
