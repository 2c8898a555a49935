package com.apptimize;

import java.lang.reflect.Method;

/**
 * Gets and sets a value on a view.
 *
 * @param <T> The type of value this binding applies
 * @param <V> The type of view this binding works on setting values for
 */
public interface PropertyBinding<T, V> {

    public Class<V> getValueClass();

    public Method getGetterMethod() throws NoSuchMethodException;

    public void setValue(V view, T value);

    public T getValue(V view);

}
