/*
 * Callbacks a ViewEventHub makes when a popup is shown, with its root view, or dismissed.
 */
package com.apptimize;

import android.view.View;

interface ViewEventListener {
    void onPopupShown(PopupHandle popup, View root);

    void onPopupDismissed(PopupHandle popup);
}
