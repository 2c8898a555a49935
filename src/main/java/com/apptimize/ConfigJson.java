/*
 * A JSONObject that fills itself at construction with seven fixed keys mapped to the integers 0
 * through 6. All puts share one try block, so if one throws, the remaining entries are skipped and
 * a warning is logged with the throwable.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigJson extends JSONObject {

    // keys are stored XOR-encoded and decoded once on class load
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    ConfigJson() {
        try {
            put(strings[5], 4);
            put(strings[4], 1);
            put(strings[2], 0);
            put(strings[3], 3);
            put(strings[1], 2);
            put(strings[6], 6);
            put(strings[7], 5);
        } catch (JSONException e) {
            Logger.warningTaggedThrowable(SdkInfo.TAG, strings[0], e);
        }
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5, then the string is interned
     * so that equal keys share one instance.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
