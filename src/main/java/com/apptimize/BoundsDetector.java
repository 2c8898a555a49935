/*
 * Finds the bounding box of a bitmap's visible pixels by scanning it one row at a time.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

class BoundsDetector {

    // The smallest rectangle holding every pixel that is not fully transparent; null when there is none.
    Rect findBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            // Only one row is read into the buffer at a time, so the memory used stays at one row
            // of pixels.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // In an ARGB pixel the top byte is alpha; the unsigned shift keeps that byte in
                // the range 0 to 255.
                if ((row[x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    // Rows are scanned from top to bottom, so the last row with a hit is the
                    // bottom row.
                    bottom = y;
                }
            }
        }
        // Rect's right and bottom are exclusive, hence the +1: a single visible pixel at (3,5)
        // gives Rect(3,5,4,6). A bitmap with no visible pixel, or with zero size, gives null.
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}
