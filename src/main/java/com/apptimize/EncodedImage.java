/*
 * Filled in by a ThumbnailEncoder after construction: only encoder is set here, and the public
 * fields start null, zero or false.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

// A JPEG-encoded screenshot: bounds are in the scaled image, scale is scaled size over original size.
public class EncodedImage {
    final ThumbnailEncoder encoder;
    public ByteArrayOutputStream data;
    public Rect bounds;
    public double scale;
    public boolean uncropped;

    EncodedImage(ThumbnailEncoder encoder) {
        this.encoder = encoder;
    }
}
