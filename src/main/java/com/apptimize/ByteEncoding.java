/*
 * Encodes bytes as Base64 on a single line, with no line breaks added.
 */
package com.apptimize;

import android.util.Base64;

final class ByteEncoding {
    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
