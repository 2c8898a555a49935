package com.apptimize;

import android.os.Handler;
import android.os.Looper;

public class Settings {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        mainHandler.post(task);
    }
}
