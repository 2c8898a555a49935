/*
 * Installs reflective hooks on a hosted screen class and fans the intercepted calls out to
 * ScreenEventListeners. The constructor hooks the attach method. When an object attaches,
 * hookClass hooks the shown, hidden, view-created and destroy methods along its class chain. Shown
 * and hidden calls come back through the two dispatch handlers to dispatchStart and dispatchStop.
 * View-created and destroy calls are handled by the inline handlers.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Hooks the lifecycle calls of screen objects hosted in an Activity (fragment-like) and passes the object, and the
// Activity it is attached to or the view it created, on to the ScreenEventListeners (the view tracking).
class ActivityInterceptor {
    // hidden: the hosted base class, its attach method (Activity argument), its shown and hidden methods, its
    // view-created method (the view its first argument) and its destroy method
    static final String[] names = {"", "", "", "", "", ""};

    /**
     * A copy-on-write list lets the dispatch loops run while listeners are being added, without
     * locking.
     */
    final List<ScreenEventListener> listeners = new CopyOnWriteArrayList<ScreenEventListener>();

    // classes whose shown and hidden methods are hooked already
    private final Set<Class<?>> hookedClasses = Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>());
    /**
     * Both dispatch handlers are given this interceptor, and the same instances are reused for
     * every class hooked.
     */
    private final StartDispatchHandler shownHandler = new StartDispatchHandler(this);
    private final StopDispatchHandler hiddenHandler = new StopDispatchHandler(this);
    private final HookHandler viewHandler = new HookHandler() {
        @Override
        public void handle(Method method, Object o, Object[] args) {
            for (final ScreenEventListener listener : listeners) {
                // The first argument is cast to View, so a hooked method whose first argument is
                // of another type throws ClassCastException here.
                listener.onViewAttached(o, (View) args[0]);
            }
        }
    };
    private final HookHandler destroyHandler = new HookHandler() {
        @Override
        public void handle(Method method, Object o, Object[] args) {
            for (final ScreenEventListener listener : listeners) {
                listener.onDestroy(o);
            }
        }
    };

    ActivityInterceptor() {
        // Hooks are live from construction, so attaches that happen before addListener reach an
        // empty listener list.
        ReflectiveHooker.hook(names[0], names[1], new ActivityHandler(this));
    }

    void addListener(final ScreenEventListener listener) {
        listeners.add(listener);
    }

    void dispatchStart(final Object o) {
        for (final ScreenEventListener listener : listeners) {
            listener.onStart(o);
        }
    }

    void dispatchStop(final Object o) {
        for (final ScreenEventListener listener : listeners) {
            listener.onStop(o);
        }
    }

    // An attached object's own classes may override the shown and hidden methods: hook them along its class chain
    private synchronized void hookClass(final Object o) {
        // The walk goes from the concrete class up and stops at the first class already in the
        // set, since its superclasses were hooked with it. Example: for C extends B extends A, the
        // first C hooks C, B and A; a later D extends B hooks only D and stops at B. Locking keeps
        // two threads from hooking one class twice.
        for (Class<?> type = o.getClass(); type != null && hookedClasses.add(type); type = type.getSuperclass()) {
            ReflectiveHooker.hook(type, names[2], shownHandler);
            ReflectiveHooker.hook(type, names[3], hiddenHandler);
            ReflectiveHooker.hook(type, names[4], viewHandler);
            ReflectiveHooker.hook(type, names[5], destroyHandler);
        }
    }

    /**
     * Each listener receives the attached object together with its Activity.
     */
    private void attach(final Object o, final Activity activity) {
        for (final ScreenEventListener listener : listeners) {
            listener.onActivityStarted(o, activity);
        }
    }

    /**
     * This static forwarder and the one below let other classes reach the private methods with the
     * owning interceptor passed in.
     */
    static void hookClass(final ActivityInterceptor owner, final Object o) {
        owner.hookClass(o);
    }

    static void attach(final ActivityInterceptor owner, final Object o, final Activity activity) {
        owner.attach(o, activity);
    }
}
