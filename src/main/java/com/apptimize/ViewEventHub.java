/*
 * Fans popup show and dismiss notifications out to every registered listener, wrapping the raw
 * popup in a fresh PopupHandle for each listener. The list is copy-on-write, so listeners may be
 * added from any thread while a loop runs, and each loop sees the list as it was when it began.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Passes popups shown and dismissed on to its listeners.
class ViewEventHub {
    final MainThread mainThread;
    final AppContext context;
    private final List<ViewEventListener> listeners = new CopyOnWriteArrayList<ViewEventListener>();

    ViewEventHub(MainThread mainThread, AppContext context) {
        this.mainThread = mainThread;
        this.context = context;
    }

    void addListener(ViewEventListener listener) {
        listeners.add(listener);
    }

    void popupShown(Object popup, View root) {
        for (ViewEventListener listener : listeners) {
            listener.onPopupShown(new PopupHandle(popup), root);
        }
    }

    void popupDismissed(Object popup) {
        for (ViewEventListener listener : listeners) {
            listener.onPopupDismissed(new PopupHandle(popup));
        }
    }
}
