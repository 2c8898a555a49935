/*
 * A JSONObject that fills itself at construction with two entries, whose keys come from a static
 * string table and whose values are 0 and 1. A JSONException from put is logged as a warning
 * instead of being thrown, so construction itself does not fail.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultJsonObject extends JSONObject {
    private static final String[] strings;

    DefaultJsonObject() {
        try {
            put(strings[0], 0);
            put(strings[1], 1);
        } catch (JSONException ex) {
            Logger.warningTaggedThrowable(LogTags.DEFAULT_TAG, strings[2], ex);
        }
    }

    // Decodes the obfuscated string constants.
    static {
        // Each character is XORed with one of five keys picked by its index modulo 5, so the keys
        // repeat every five characters; each result is interned.
        String[] encoded = new String[]{"", "", ""};
        String[] decoded = new String[3];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 120;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 96;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
