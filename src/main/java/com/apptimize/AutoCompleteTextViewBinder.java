/*
 * Registers two AutoCompleteTextView properties with a binding registry. One carries a
 * CharSequence through a string converter, and the other carries an int through an integer
 * converter. Each property is tied to a method looked up by parameter type and name. The property
 * and method names come from a string table that the static initializer fills when the class
 * loads, and the JVM runs that initializer before registerBindings can be called.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewBinder
{
    /**
     * Holds the four names used by registerBindings: slots 0 and 2 name the properties, and slots
     * 1 and 3 name the AutoCompleteTextView methods looked up for them.
     */
    private static final String[] STRINGS = new String[4];
    
    public static void registerBindings(final BindingRegistry bindingRegistry) {
        bindingRegistry.register(ViewProperty.create(AutoCompleteTextViewBinder.STRINGS[0], ConverterType.CHAR_SEQUENCE, new StringCharSequenceConverter(), MethodLookup.of(AutoCompleteTextView.class, CharSequence.class, AutoCompleteTextViewBinder.STRINGS[1])));
        bindingRegistry.register(ViewProperty.create(AutoCompleteTextViewBinder.STRINGS[2], ConverterType.INTEGER, new IntConverter(), MethodLookup.of(AutoCompleteTextView.class, Integer.TYPE, AutoCompleteTextViewBinder.STRINGS[3])));
    }
    
    // Decodes the string table.
    static {
        int i = -1;
        String s = "";
        decode:
        while (true) {
            final char[] charArray = s.toCharArray();
            for (int length = charArray.length, j = 0; j < length; ++j) {
                final char[] array = charArray;
                final int n = j;
                // Each char is XORed with one of five key values chosen by its index mod 5, so
                // index 0 uses 67 and index 6 uses 58; because XOR is its own inverse, applying
                // the same key again restores the input.
                array[n] ^= (char)((j % 5 != 0) ? ((j % 5 != 1) ? ((j % 5 != 2) ? ((j % 5 != 3) ? 16 : 43) : 35) : 58) : 67);
            }
            final String intern = new String(charArray).intern();
            // i starts at -1 so the default branch fills slot 0 first; each branch then sets the
            // next source and advances i, and case 2 fills the last slot and leaves the loop.
            switch (i) {
                default: {
                    AutoCompleteTextViewBinder.STRINGS[0] = intern;
                    s = "";
                    i = 0;
                    continue;
                }
                case 0: {
                    AutoCompleteTextViewBinder.STRINGS[1] = intern;
                    s = "";
                    i = 1;
                    continue;
                }
                case 1: {
                    AutoCompleteTextViewBinder.STRINGS[2] = intern;
                    s = "";
                    i = 2;
                    continue;
                }
                case 2: {
                    AutoCompleteTextViewBinder.STRINGS[3] = intern;
                    break decode;
                }
            }
        }
    }
}
