/*
 * Resolves the named getter or setter through getMethod on every call; nothing is cached between
 * calls.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A view property read and written through its public setter "set"+name and getter "get"+name or "is"+name.
// The methods are looked up when first used; a name that matches no method makes the binding do nothing.
class MethodLookup<T, V> implements PropertyBinding<T, V> {
    private final Class<V> viewClass;
    private final Class<T> valueClass;
    private final String name;

    private MethodLookup(Class<V> viewClass, Class<T> valueClass, String name) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.name = name;
    }

    static <T, V> MethodLookup<T, V> of(Class<V> viewClass, Class<T> valueClass, String name) {
        return new MethodLookup<T, V>(viewClass, valueClass, name);
    }

    @Override
    public Class<V> getValueClass() {
        return viewClass;
    }

    @Override
    public Method getGetterMethod() throws NoSuchMethodException {
        // Tries get+name first, then is+name; if neither exists, the second NoSuchMethodException
        // reaches the caller.
        try {
            return viewClass.getMethod("get" + name);
        } catch (NoSuchMethodException e) {
            return viewClass.getMethod("is" + name);
        }
    }

    @Override
    public void setValue(V view, T value) {
        try {
            // The parameter type must match valueClass exactly, so a primitive setter needs
            // int.class rather than Integer.class.
            viewClass.getMethod("set" + name, valueClass).invoke(view, value);
        } catch (ReflectiveOperationException e) {
            Logger.warningThrowable(ViewNode.logTag, name, e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(V view) {
        try {
            // A missing getter or a failed call becomes an IllegalStateException; the cast is
            // unchecked.
            return (T) getGetterMethod().invoke(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
