/*
 * Builds a string-to-string map of three entries, each keyed by a name unmasked when the class
 * loads and valued by a separate call to KeyRegistry.key().
 */
package com.apptimize;

import java.util.HashMap;

final class ConstantsMap extends HashMap<String, String> {
    private static final String[] keys = {
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored with a repeating five-value XOR mask and unmasked on class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The position modulo 5 picks the mask, so masks repeat every five characters; index 7
            // gives 7 % 5 = 2 and uses 84.
            switch (index % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 84;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    ConstantsMap() {
        put(ConstantsMap.keys[0], KeyRegistry.key());
        put(ConstantsMap.keys[1], KeyRegistry.key());
        put(ConstantsMap.keys[2], KeyRegistry.key());
    }
}
