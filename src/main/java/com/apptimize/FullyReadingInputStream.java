/*
 * A DataInputStream that reads exactly a requested number of bytes into a new array, looping over
 * read() because one read may return fewer bytes than asked. If the stream ends first, it throws
 * an IOException built from a format string with the count read and the count wanted.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FullyReadingInputStream extends DataInputStream {
    private static final String errorFormat;

    public FullyReadingInputStream(InputStream in) {
        super(in);
    }

    public byte[] readFully(int length) throws IOException {
        boolean debug = CommandChannel.debug;
        byte[] bytes = new byte[length];
        int actualLength = 0;
        // Each pass asks only for the bytes still missing at the current offset; for example, with
        // length 10 and 4 bytes already read, it requests 6 at offset 4.
        while (actualLength < length) {
            int read = read(bytes, actualLength, length - actualLength);
            if (read != -1 || debug) {
                actualLength += read;
                if (debug) {
                    break;
                }
            } else {
                break;
            }
        }
        // A partial array is never returned: the caller gets all length bytes or an exception. A
        // length of 0 skips the loop and returns an empty array.
        if (actualLength == length) {
            return bytes;
        }
        throw new IOException(String.format(errorFormat, actualLength, length));
    }

    // Decodes the obfuscated string constant.
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        errorFormat = new String(chars).intern();
    }
}
