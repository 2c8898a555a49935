/*
 * Defines callbacks for screen lifecycle, view attachment and activity start, each receiving an
 * untyped source object.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ScreenEventListener {
    public void onStop(Object object);
    public void onStart(Object object);
    void onDestroy(Object object);

    public void onViewAttached(Object object, View child);
    void onActivityStarted(Object object, Activity activity);

}
