/*
 * register takes the registry and Resources and adds nothing.
 */
package com.apptimize;

import android.content.res.Resources;

// A module of resource-backed view properties; none is known for it yet.
final class ResourceBindings {
    static void register(BindingRegistry registry, Resources resources) {
    }
}
