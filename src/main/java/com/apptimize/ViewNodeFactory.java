/*
 * Hands out ViewNodes that each get this factory back, and through it the shared registry,
 * main-thread helper and value sink. create calls build before returning, so callers only ever see
 * built nodes. getHooks makes one ActivityInterceptor on first use; being synchronized, concurrent
 * first calls share that single instance.
 */
package com.apptimize;

import android.view.View;

// Builds the node mirroring each view, with the registry, main-thread helper and event sink the nodes share.
class ViewNodeFactory {
    static boolean loopGuard;

    final ClassLoader classLoader;
    private final BindingRegistry registry;
    private final MainThread mainThread;
    private final ValueSink sink;
    final AppContext context;
    private ActivityInterceptor hooks;

    ViewNodeFactory(ClassLoader classLoader, BindingRegistry registry, MainThread mainThread, ValueSink sink, AppContext context) {
        this.classLoader = classLoader;
        this.registry = registry;
        this.mainThread = mainThread;
        this.sink = sink;
        this.context = context;
    }

    MainThread mainThread() {
        return mainThread;
    }

    BindingRegistry registry() {
        return registry;
    }

    ValueSink sink() {
        return sink;
    }

    boolean supports(View view) {
        // Any non-null view is accepted; null is the only case turned away.
        return view != null;
    }

    // A node for the view, with its children mirrored too.
    ViewTreeNode create(View view, VariantSource parent, Integer index) {
        ViewNode node = new ViewNode(view, parent, index, this);
        node.build();
        return node;
    }

    // Hosted objects' lifecycle hooks, installed when first asked for.
    synchronized ActivityInterceptor getHooks() {
        if (hooks == null) {
            hooks = new ActivityInterceptor();
        }
        return hooks;
    }
}
