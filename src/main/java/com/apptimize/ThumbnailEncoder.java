/*
 * Scales a bitmap so its longer side becomes 700 pixels and compresses it as JPEG into an
 * EncodedImage, either whole or cropped to bounds a BoundsDetector finds. Both public paths share
 * computeScale, scaleBitmap and encodeResult; the rectangle stored refers to the scaled bitmap.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ThumbnailEncoder {

    private BoundsDetector boundsFinder = new BoundsDetector();

    private double computeScale(Bitmap bitmap) {
        int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Enlarges as well as shrinks: 1400x900 gives 0.5, 350x200 gives 2.0; a zero-size bitmap
        // yields Infinity.
        return (double) 700 / maxSize;
    }

    private Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        // Adding 0.5 before truncation rounds to nearest, so 901 at scale 0.5 gives 451.
        int height = (int)(bitmap.getHeight() * scale + .5d);
        int width = (int)(bitmap.getWidth() * scale + .5d);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private EncodedImage encodeResult(Bitmap finalVersion, double scale, Rect withinMax, boolean uncropped, int quality) {
        ByteArrayOutputStream enc = new ByteArrayOutputStream();

        finalVersion.compress(Bitmap.CompressFormat.JPEG, quality, enc);
        EncodedImage result = new EncodedImage(this);
        result.data = enc;
        result.bounds = withinMax;
        result.scale = scale;
        result.uncropped = uncropped;
        return result;
    }

    public EncodedImage encode(Bitmap bitmap, boolean forThumbnail)
    {
        double scale = computeScale(bitmap);
        // Thumbnails use JPEG quality 30, full images 80.
        int quality = forThumbnail ? 30 : 80;
        bitmap = scaleBitmap(bitmap, scale);
        return encodeResult(
                bitmap, scale,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), true, quality
        );
    }

    public EncodedImage encodeCropped(Bitmap bitmap) {
        double scale = computeScale(bitmap);
        bitmap = scaleBitmap(bitmap, scale);
        Rect withinMax = boundsFinder.findBounds(bitmap);
        // Bounds are in scaled coordinates; when none are found the method returns null.
        if (withinMax == null)
            return null;
        return encodeResult(
                cropBitmap(bitmap, withinMax), scale,
                 withinMax, false, 80
        );
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect withinMax)
    {
        // Rect right and bottom are exclusive, so their differences are the crop width and height.
        return Bitmap.createBitmap( bitmap,
                withinMax.left, withinMax.top,
                withinMax.right - withinMax.left,
                withinMax.bottom - withinMax.top );
    }
}
