/*
 * Static helpers for a view's window: the activity's decor view as root, the offset from a view's
 * left/top into window coordinates, and its drawable state as JSON.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import org.json.JSONArray;

final class ViewUtils {
    static View rootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    // What to add to a view's left/top to get its position in its window.
    static Point offset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Example: a view at window x 120 whose left is 20 gives an x offset of 100, the window
        // position of its parent's origin.
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    // The view's drawable state (pressed, focused, ...) as a JSON array.
    static Object drawableState(View view) {
        JSONArray states = new JSONArray();
        for (int state : view.getDrawableState()) {
            states.put(state);
        }
        return states;
    }
}
