/*
 * Builds a string-keyed map that describes a JSON error for one value. The constructor stores the
 * settings store, the value info and the exception, then records the handler's key and the
 * exception message under two keys read from a static table. That table is filled once, when the
 * class loads, by passing each encoded entry through decode.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

class ErrorInfoMap extends HashMap<String, Object> {
    ErrorInfoMap(SettingsStore store, ValueInfo valueInfo, JSONException e) {
        this.store = store;
        this.valueInfo = valueInfo;
        exception = e;
        // The handler returned by ValueInfo.getHandler is dereferenced here, so a null handler
        // makes construction throw after the fields are already set.
        put(ks(0), ValueInfo.getHandler(this.valueInfo).getKey());
        // getMessage may return null; HashMap accepts null values, so the entry is still stored.
        put(ks(1), exception.getMessage());
    }
    final SettingsStore store;
    final ValueInfo valueInfo;
    final JSONException exception;
    private static final String[] keyStrings;
    static {
        String[] encoded = {"", ""};
        keyStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            keyStrings[i] = decode(encoded[i]);
        }
    }

    // each char is XOR-ed with a key cycling over five values
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on i % 5, so the pattern repeats every five characters; for example,
            // i = 7 takes the case 2 key.
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded keys share one String instance.
        return new String(chars).intern();
    }

    static private String ks(int i) {
        return keyStrings[i];
    }
}
