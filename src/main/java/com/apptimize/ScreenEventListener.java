package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ScreenEventListener {
    public void onStop(Object listener);
    public void onStart(Object listener);
    void onDestroy(Object listener);

    public void onViewAttached(Object listener, View child);
    void onActivityStarted(Object activityListener, Activity activity);

}
