/*
 * Registers one boolean property of AbsListView with a BindingRegistry. Values pass through an
 * identity converter for Boolean, and the accessor comes from MethodLookup on AbsListView with
 * boolean.class; both names are decoded once, at class initialization.
 */
package com.apptimize;

import android.widget.AbsListView;

public class AbsListViewBinder {
    private static final String[] strings = {
            decode(""),
            decode(""),
    };

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // The key cycles through five constants by index: index 7 uses 7 % 5 = 2, so key 83. XOR
        // with the same key twice returns the input, and interning makes equal results share one
        // instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void registerBindings(BindingRegistry registry) {
        registry.register(ViewProperty.create(strings[0], ConverterType.BOOLEAN,
                IdentityConverter.of(Boolean.class),
                MethodLookup.of(AbsListView.class, boolean.class, strings[1])));
    }
}
