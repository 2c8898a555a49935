/*
 * Converts a view's current Drawable into the DrawableValue subtype matching its runtime class.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Collections;

class DrawableUtils {

    // Describes a view's drawable; kinds the editor cannot show are refused.
    static DrawableValue toDrawableValue(Drawable drawable) throws DrawableException {
        // No drawable is a valid value in itself, not an error.
        if (drawable == null) {
            return new NoDrawableConverter.None();
        }
        if (drawable instanceof ColorDrawable) {
            return new ColorDrawableConverter.Plain(((ColorDrawable) drawable).getColor());
        }
        if (drawable instanceof StateListDrawable) {
            return new StateDrawableData(null, (StateListDrawable) drawable, Collections.<int[]>emptyList());
        }
        // Only BitmapDrawable images map to an image value; other image-like drawables fall
        // through to the exception.
        if (drawable instanceof BitmapDrawable) {
            return new ImageUriConverter.Image(null, drawable);
        }
        // Anything else, e.g. a GradientDrawable, throws with its class name as the message.
        throw new DrawableException(drawable.getClass().getName());
    }
}
