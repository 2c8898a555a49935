/*
 * Registers the two TextView properties: text through a looked-up getter and setter pair, and text
 * colour through the hand-written TextColor binding.
 */
package com.apptimize;

import android.widget.TextView;

import java.lang.reflect.Method;

// The text and text colour of a TextView (and its subclasses).
final class CoreBindings {
    static void register(BindingRegistry registry) {
        registry.register(ViewProperty.create("text", ConverterType.CHAR_SEQUENCE, new StringCharSequenceConverter(),
                MethodLookup.of(TextView.class, CharSequence.class, "Text")));
        // Colour is bound by hand because its int getter is named getCurrentTextColor, which the
        // binding reports through getGetterMethod.
        registry.register(ViewProperty.create("textColor", ConverterType.INTEGER, new IntConverter(), new TextColor()));
    }

    static class TextColor implements PropertyBinding<Integer, TextView> {
        @Override
        public Class<TextView> getValueClass() {
            return TextView.class;
        }

        @Override
        public Method getGetterMethod() throws NoSuchMethodException {
            // Looked up on TextView, so subclasses share the same Method object.
            return TextView.class.getMethod("getCurrentTextColor");
        }

        @Override
        public void setValue(TextView view, Integer value) {
            // The Integer is unboxed here, so value must not be null.
            view.setTextColor(value);
        }

        @Override
        public Integer getValue(TextView view) {
            return view.getCurrentTextColor();
        }
    }
}
