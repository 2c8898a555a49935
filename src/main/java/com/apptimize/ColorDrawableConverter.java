/*
 * Converts between a JSON integer colour and a Plain drawable value, which builds a ColorDrawable
 * of that colour when it is applied.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

// A drawable of one plain colour.
public class ColorDrawableConverter implements Converter<Integer, ColorDrawableConverter.Plain> {

    @Override
    public Integer serialize(Plain value) {
        // A null Plain throws NullPointerException here.
        return value.color;
    }

    @Override
    public Plain deserialize(Integer color) {
        // A null Integer throws NullPointerException when it is unboxed into Plain's int.
        return new Plain(color);
    }

    @Override
    public Class<Integer> getJsonType() {
        return Integer.class;
    }

    @Override
    public Class<Plain> getValueType() {
        return Plain.class;
    }

    public static class Plain extends DrawableValue {
        final int color;

        Plain(int color) {
            this.color = color;
        }

        @Override
        public String getType() {
            // The type name is taken from PayloadRegistry's key table.
            return PayloadRegistry.keys[1];
        }

        @Override
        public Drawable createDrawable(DrawableValue old) {
            // The old drawable is not used; each call builds a new ColorDrawable.
            return new ColorDrawable(color);
        }
    }
}
