/*
 * Ties a property name to a converter between JSON and the view's value type, and to a binding
 * that reads and writes that value on a view. get reads through the binding and then serializes.
 * set casts the JSON to the converter's JSON type, deserializes it and writes it through the
 * binding. appliesTo tests the view against the binding's value class.
 */
package com.apptimize;

import org.json.JSONException;

// One editable property of a view class: its name, its JSON type, its converter and its accessor.
class ViewProperty<S, T, V> {
    private final String name;
    final ConverterType<S> type;
    private final Converter<S, T> converter;
    private final PropertyBinding<T, V> binding;

    private ViewProperty(String name, ConverterType<S> type, Converter<S, T> converter, PropertyBinding<T, V> binding) {
        this.name = name;
        this.type = type;
        this.converter = converter;
        this.binding = binding;
    }

    static <S, T, V> ViewProperty<S, T, V> create(String name, ConverterType<S> type, Converter<S, T> converter, PropertyBinding<T, V> binding) {
        return new ViewProperty<S, T, V>(name, type, converter, binding);
    }

    String name() {
        return name;
    }

    boolean appliesTo(Object view) {
        return binding.getValueClass().isInstance(view);
    }

    // The property's current value as JSON.
    Object get(V view) throws SerializationException, JSONException {
        T value;
        try {
            value = binding.getValue(view);
        } catch (RuntimeException e) {
            // A runtime failure inside the accessor becomes a SerializationException, which
            // ViewMatchOptions turns into null.
            throw new SerializationException(e);
        }
        return converter.serialize(value);
    }

    // Writes a JSON value to the view's property.
    void set(V view, Object json) {
        try {
            // The cast runs before deserialize, so JSON of the wrong shape fails with
            // ClassCastException and is logged like the other failures.
            binding.setValue(view, converter.deserialize(converter.getJsonType().cast(json)));
        } catch (JSONException | PayloadParseException | ClassCastException | IllegalStateException e) {
            // Failures are logged under the property name and swallowed, so a bad value never
            // propagates out of set to the caller.
            Logger.warningThrowable(ViewNode.logTag, name, e);
        }
    }
}
