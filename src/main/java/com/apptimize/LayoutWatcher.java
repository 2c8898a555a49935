/*
 * Holds the watched view weakly, so a registered listener does not keep it alive, and layout
 * passes after the view is collected do nothing. Subclasses supply register, unregister and
 * onChanged for their view type.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Watches a view's layout passes (MainThread.observe).
abstract class LayoutWatcher<V> implements ViewTreeObserver.OnGlobalLayoutListener {
    private final WeakReference<V> view;

    LayoutWatcher(V view) {
        this.view = new WeakReference<V>(view);
    }

    public abstract void register(V view, ViewTreeObserver.OnGlobalLayoutListener listener);

    public abstract void unregister(V view, ViewTreeObserver.OnGlobalLayoutListener listener);

    public abstract void onChanged(V view);

    @Override
    public void onGlobalLayout() {
        V target = view.get();
        if (target != null) {
            onChanged(target);
        }
    }
}
