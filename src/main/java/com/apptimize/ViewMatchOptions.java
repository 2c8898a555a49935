/*
 * Looks a key up as a view property: the registry finds the property for this view and key, the
 * override map wins over the live value, and a failed read yields null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

// Resolves a rule's key missing from a view's scope to the view's value of the property of that name.
class ViewMatchOptions implements ValueResolver {
    private final BindingRegistry registry;
    private final View view;
    private final Map<ViewProperty<?, ?, ?>, Object> overrides;

    ViewMatchOptions(BindingRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object resolve(String key) {
        ViewProperty binding = registry.find(view, key);
        if (binding == null) {
            return null;
        }
        // containsKey rather than a null check on get, so an override of null is returned as null
        // instead of falling through to the view.
        if (overrides.containsKey(binding)) {
            return overrides.get(binding);
        }
        try {
            return binding.get(view);
        } catch (Exception e) {
            // Every failure while reading becomes null, the same answer as an unknown key.
            return null;
        }
    }
}
