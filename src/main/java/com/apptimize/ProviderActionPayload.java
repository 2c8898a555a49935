/*
 * Builds a map that describes one provider action. The constructor keeps the handler, names,
 * arguments and two checksums in fields, then copies them into the map under masked key names. One
 * entry holds a key name as its constant value. Arguments are stored as Arrays.toString text, not
 * as the array.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Map describing a provider action.
 */

class ProviderActionPayload extends HashMap<String, Object> {

    final ProviderActionHandler owner;

    final long msgChecksum;
    final long myChecksum;
    final String providerName;
    final String actionName;
    final Object[] args;

    /**
     * The constructor picks keys by index, so reordering these entries changes which key each
     * value lands under.
     */
    private static final String[] KEY_NAMES = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on position mod 5, so index 6 gives 1 and is XORed with 30.
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ProviderActionPayload(ProviderActionHandler owner, String providerName, String actionName,
                          Object[] args, long msgChecksum, long myChecksum) {
        this.owner = owner;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;

        // This entry's value is another key name, not a field.
        put(KEY_NAMES[2], KEY_NAMES[3]);
        put(KEY_NAMES[4], this.providerName);
        put(KEY_NAMES[1], this.actionName);
        // Arrays.toString yields text such as [a, 1], or the text null for a null array.
        put(KEY_NAMES[5], Arrays.toString(this.args));
        // Both checksums go into the map as boxed Long values.
        put(KEY_NAMES[6], this.msgChecksum);
        put(KEY_NAMES[0], this.myChecksum);
    }

}
