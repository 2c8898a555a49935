/*
 * Registers two drawable view properties with a binding registry: an ImageView's image, accessed
 * through ImageDrawable, and a view's background, accessed through a MethodLookup on View with
 * Drawable. Both share one drawable mapper from the image cache and a payload registry built on
 * it, so variant JSON becomes drawables the same way for both.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Method;

final class SdkInfo {
    static final String TAG = SdkInfo.class.getSimpleName();

    // An ImageView's image and a view's background: drawables set from the variant's JSON, their images looked up in
    // the image cache. Their names are the ones ImageCache loads images for (ImagePropertyNames).
    static void register(BindingRegistry registry, android.content.res.Resources resources, ImageCache images) {
        // One mapper serves both properties; the payload registry and both adapters are given it.
        DrawableMapper fetcher = images.newDrawableMapper();
        PayloadRegistry drawables = PayloadRegistry.create(fetcher);
        registry.register(ViewProperty.create("imageDrawable", PayloadRegistry.cachedConfigJson, drawables,
                new ViewPropertyAdapter<ImageView>(fetcher, new ImageDrawable())));
        registry.register(ViewProperty.create("background", PayloadRegistry.cachedConfigJson, drawables,
                new ViewPropertyAdapter<View>(fetcher, MethodLookup.of(View.class, Drawable.class, "Background"))));
    }

    /**
     * Binds an ImageView's image: reads and writes go straight to the view, and the getter is also
     * found by name through reflection.
     */
    static class ImageDrawable implements PropertyBinding<Drawable, ImageView> {
        @Override
        public Class<ImageView> getValueClass() {
            return ImageView.class;
        }

        /**
         * Throws NoSuchMethodException if the lookup by name fails.
         */
        @Override
        public Method getGetterMethod() throws NoSuchMethodException {
            return ImageView.class.getMethod("getDrawable");
        }

        @Override
        public void setValue(ImageView view, Drawable value) {
            view.setImageDrawable(value);
        }

        @Override
        public Drawable getValue(ImageView view) {
            return view.getDrawable();
        }
    }
}
