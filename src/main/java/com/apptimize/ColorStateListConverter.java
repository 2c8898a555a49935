/*
 * Converts between ColorStateList values and the color components used by the JSON color converter
 * base. createColor uses only red, green and blue, so the list it builds is always opaque.
 * toRgbaComponents reads the list's default color and returns its red, green, blue and alpha, in
 * that order.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ColorJsonConverter<ColorStateList> {

    @Override
    protected ColorStateList createColor(int r, int g, int b) {
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }

    @Override
    protected int[] toRgbaComponents(ColorStateList value) {
        int defaultColor = value.getDefaultColor();
        int[] rgba = new int[]{Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor), Color.alpha(defaultColor)};
        if (HookHandler.state != 0) {
            StateCounter.value++;
        }
        return rgba;
    }

    @Override
    public Class<ColorStateList> getValueType() {
        return ColorStateList.class;
    }
}
