/*
 * Stores, reads and expires cached image bytes in one directory; nothing is written or read until
 * open() sets the directory, and markUsed refreshes a file's modification time so flush() keeps
 * recently used images.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

// Image bytes on disk, one file per URI; flush() drops the least recently used past MAX_BYTES.
class DiskCache {
    static final long MAX_BYTES = 10L * 1024 * 1024;

    final ImageCache cache;
    private File directory;

    DiskCache(ImageCache cache, Object unused) {
        this.cache = cache;
    }

    /**
     * Until this runs, fileFor returns null, so store does nothing and read returns null.
     */
    synchronized void open(File directory) {
        directory.mkdirs();
        this.directory = directory;
    }

    private synchronized File fileFor(URI uri) {
        if (directory == null) {
            return null;
        }
        // The name is a name-based (MD5) UUID of the URI string, so one URI always maps to the
        // same file and the name holds only hex digits and dashes.
        return new File(directory, UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString());
    }

    void markUsed(URI uri) {
        File file = fileFor(uri);
        if (file != null && file.exists()) {
            file.setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Overwrites any earlier bytes for the URI, and the fresh write also makes the file the newest
     * for flush.
     */
    void store(URI uri, byte[] data) throws IOException {
        File file = fileFor(uri);
        if (file == null) {
            return;
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // The stored bytes, or null when the URI is not on disk.
    byte[] read(URI uri) throws IOException {
        File file = fileFor(uri);
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks; the caller keeps ownership of the stream and
     * closes it.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    synchronized void flush() {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        // Newest first, so the running total counts the most recently used files before older
        // ones.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            // Deleted files stay in the total, so once the limit is passed every older file goes
            // too; e.g. sizes 6, 3, 2, 1 MB newest first give totals 6, 9, 11, 12, deleting the 2
            // and 1 MB files.
            total += file.length();
            if (total > MAX_BYTES) {
                file.delete();
            }
        }
    }
}
