/*
 * Routes each finished download to the cache, success to onBitmapLoaded and failure to
 * onLoadFailed, both with the URI and request id the download carried.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

// Hands ImageDownloader's results back to the cache; a null bitmap is a failed download.
class DownloadHandler {
    final ImageCache cache;

    DownloadHandler(ImageCache cache, Object unused) {
        this.cache = cache;
    }

    void onDownloaded(URI uri, Bitmap bitmap, int requestId) {
        if (bitmap != null) {
            cache.onBitmapLoaded(uri, bitmap, requestId);
        } else {
            cache.onLoadFailed(uri, requestId);
        }
    }
}
