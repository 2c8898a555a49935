package com.apptimize;

import android.view.View;

interface ViewEventListener {
    void handleViewEvent(PopupHandle popup, View root);

    void handleEvent(PopupHandle popup);
}
