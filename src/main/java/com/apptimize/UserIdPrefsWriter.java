/*
 * A preference writer that puts one fixed user id into a SharedPreferences editor under a single
 * masked key. It never reads the old preferences it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class UserIdPrefsWriter implements PreferenceWriter {

    private static final String USER_ID_KEY = decode("");

    final String userId;

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character's key comes from its position mod 5, so index 3 uses 8.
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    UserIdPrefsWriter(String uid) {
        this.userId = uid;
    }

    @Override
    public void write(SharedPreferences old, SharedPreferences.Editor editor) {
        // Only stages the value on the editor and leaves commit or apply to the caller.
        editor.putString(USER_ID_KEY, userId);
    }

}
