/*
 * Fills a Point with the display's full real size in pixels using Display.getRealSize.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;

class DisplayCompat {
    
    @SuppressLint("NewApi")
    public static void readRealSize(Display display, Point out) {
        display.getRealSize(out);
    }
}
