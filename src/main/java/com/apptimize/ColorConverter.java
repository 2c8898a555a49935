/*
 * Converts colours between their JSON form and Android's packed int colour, with the JSON parsing
 * done by ColorJsonConverter.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorConverter extends ColorJsonConverter<Integer> {
    @Override
    protected Integer createColor(int r, int g, int b) {
        // Color.rgb always sets alpha to 255, so every colour made here is fully opaque.
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toRgbaComponents(Integer color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);
        // The components come out in the order red, green, blue, alpha: 0x80FF0000 gives {255, 0,
        // 0, 128}.
        return new int[]{r, g, b, a};
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
