/*
 * Decodes Base64 text with Android's default flags and turns the IllegalArgumentException raised
 * on malformed input into an IOException.
 */
package com.apptimize;

import android.util.Base64;

import java.io.IOException;

class Base64Util {

    static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
