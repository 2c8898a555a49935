/*
 * Holds ViewProperty bindings in registration order and answers two queries. find returns the
 * first binding that applies to a view and has the given name. describe lists every property that
 * applies to a view, as JSON with its name, type and current value.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The editable properties known for each view class.
class BindingRegistry {
    // hidden: the keys of a property's name, JSON type and current value (as ViewNode reads them)
    private static final String[] keys = {"", "", ""};

    /**
     * Copy-on-write, so find and describe can iterate while another thread registers; each loop
     * sees a fixed snapshot of the list.
     */
    private final List<ViewProperty<?, ?, ?>> bindings = new CopyOnWriteArrayList<ViewProperty<?, ?, ?>>();
    private ViewNodeFactory factory;

    void setFactory(ViewNodeFactory factory) {
        this.factory = factory;
    }

    // Several bindings may share a name (names are hidden strings): the first registered one is found.
    void register(ViewProperty<?, ?, ?> binding) {
        // There is no duplicate check, so a binding registered twice is listed twice by describe.
        bindings.add(binding);
    }

    ViewProperty<?, ?, ?> find(View view, String name) {
        for (ViewProperty<?, ?, ?> binding : bindings) {
            // A null name never matches, because equals(null) is false.
            if (binding.appliesTo(view) && binding.name().equals(name)) {
                return binding;
            }
        }
        return null;
    }

    // The view's properties with their current values; a property that cannot be read is left out.
    @SuppressWarnings({"unchecked", "rawtypes"})
    JSONArray describe(View view) {
        JSONArray items = new JSONArray();
        for (ViewProperty binding : bindings) {
            if (!binding.appliesTo(view)) {
                continue;
            }
            try {
                JSONObject item = new JSONObject();
                item.put(keys[0], binding.name());
                // The type is reported by the simple name of the value class, for example
                // "Integer".
                item.put(keys[1], binding.type.valueClass.getSimpleName());
                Object value = binding.get(view);
                // A null value is stored as JSONObject.NULL so that the key is kept; wrap turns
                // maps, collections and arrays into their JSON forms.
                item.put(keys[2], value == null ? JSONObject.NULL : JSONObject.wrap(value));
                items.put(item);
            } catch (SerializationException | JSONException e) {
                // A failure on one property is logged under its name, and the loop goes on with
                // the next property.
                Logger.warningThrowable(ViewNode.logTag, binding.name(), e);
            }
        }
        return items;
    }
}
