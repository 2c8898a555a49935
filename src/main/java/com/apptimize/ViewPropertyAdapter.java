package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Adapts a drawable property binding to drawable values (from a DrawableMapper) targeting the same type of view
 * @param <V> The view property bindings require a specific type of view
 */
public class ViewPropertyAdapter<V extends View> implements PropertyBinding<DrawableValue, V> {

    private static final String TAG = ViewPropertyAdapter.class.getSimpleName();

    private DrawableMapper source;
    private PropertyBinding<Drawable, V> delegate;

    /**
     * Create a new property adapter over the drawable binding provided.
     * @param src the mapper handed to the view's current drawable value
     * @param delegate the drawable PropertyBinding implementation targeting the view type V
     */
    public ViewPropertyAdapter(final DrawableMapper src, final PropertyBinding<Drawable, V> delegate) {
        this.source = src;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getValueClass() {
        return delegate.getValueClass();
    }

    @Override
    public Method getGetterMethod() throws NoSuchMethodException {
        return delegate.getGetterMethod();
    }

    @Override
    public void setValue(V view, DrawableValue value) {
        final DrawableValue oldValue = getValue(view);
        oldValue.setMapper(source);
        final Drawable newValue = value.createDrawable(oldValue);
        delegate.setValue(view, newValue);
    }

    @Override
    public DrawableValue getValue(V view) {
        final Drawable drawable = delegate.getValue(view);
        try {
            return DrawableUtils.toDrawableValue(drawable);
        } catch (DrawableException e) {
            throw new IllegalStateException(e);
        }
    }

}
