/*
 * JSONObject preloaded with three integer entries (0, 4 and 8) under keys from a string table
 * decoded when the class loads. If a put throws JSONException, the constructor logs a warning
 * through Logger and keeps only the entries that were already added.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonDefaults extends JSONObject {
    private static final String[] stringTable;

    JsonDefaults() {
        try {
            // Keys are taken from table slots 2, 1 and 0 in that order, so a failure at one put
            // leaves only the earlier puts in place.
            put(ds(2), 0);
            put(ds(1), 4);
            put(ds(0), 8);
        } catch (JSONException e) {
            // Uses the tagged variant, so the warning still reaches Logger when DebugConfig is
            // off, under the fixed tag Logger substitutes.
            Logger.warningTaggedThrowable(SdkInfo.TAG, ds(3), e);
        }
    }

    static {
        String[] encoded = {"", "", "", ""};
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            stringTable[i] = decode(encoded[i]);
        }
    }

    // each char is XOR-ed with a key cycling over five values
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key for position i is chosen by i % 5; for example, i = 6 takes case 1.
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String ds(int i) {
        return stringTable[i];
    }
}
