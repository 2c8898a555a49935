/*
 * Loads bitmaps for URIs, first from the DiskCache and otherwise over a URLConnection, and writes
 * network bytes to the cache only when they decode into an image. download does this on the
 * executor and passes the result, possibly null, to the DownloadHandler together with the caller's
 * request id. fetchBlocking does the same work on the calling thread. The cache is opened when the
 * downloader is built, on a directory named ImageCache.TAG inside the app's cache dir.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

// Fetches images over the network, through the disk cache.
class ImageDownloader {
    static final int TIMEOUT_MS = 15000;

    private final DownloadHandler handler;
    private final ExecutorService executor;
    private final DiskCache diskCache;

    ImageDownloader(DownloadHandler handler, Context context, ExecutorService executor, NetworkProvider networkProvider, DiskCache diskCache) {
        this.handler = handler;
        this.executor = executor;
        this.diskCache = diskCache;
        diskCache.open(getCache(context));
    }

    static File getCache(Context context) {
        return new File(context.getCacheDir(), ImageCache.TAG);
    }

    void download(final URI uri, final int requestId) {
        // Runs off the calling thread, and requestId lets the handler match each result to its
        // request.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handler.onDownloaded(uri, fetchBlocking(uri), requestId);
            }
        });
    }

    // The image from disk or, failing that, from the network; null when it cannot be had.
    Bitmap fetchBlocking(URI uri) {
        try {
            byte[] data = diskCache.read(uri);
            if (data == null) {
                URLConnection connection = uri.toURL().openConnection();
                // Connect and read each give up after 15000 ms, that is 15 s. A timeout surfaces
                // as an IOException and so yields null.
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                InputStream in = connection.getInputStream();
                try {
                    data = DiskCache.readAll(in);
                } finally {
                    // Closed in finally so the stream is released even when reading fails.
                    in.close();
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Bytes that fail to decode are not cached, so a bad response is fetched again on
                // the next request.
                if (bitmap != null) {
                    diskCache.store(uri, data);
                }
                return bitmap;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
