/*
 * Builds a HashMap of error parameters that is filled in its constructor with two entries: the
 * error code and the description, each under a key from lookupStrings. The static initializer
 * fills lookupStrings during class initialization, so the keys exist before any constructor runs.
 * The reporter, code and description are also kept as fields for code that reads them directly.
 */
package com.apptimize;

import java.util.HashMap;

/*default*/class ErrorParamsMap extends HashMap<String, Object> {

    /**
     * Holds two keys: slot 1 keys the error code and slot 0 keys the description.
     */
    private static final String[] lookupStrings;

    final EventReporter eventReporter;

    final String errorCode;

    final String details;

    /*default*/ErrorParamsMap(EventReporter eventReporter, String errorCode, String description) {

        super();
        // Logger.logCounter is read once, before the fields are set. A nonzero value only bumps
        // BuildFlags.counter and has no effect on the map contents.
        int counterFlag = Logger.logCounter;
        this.eventReporter = eventReporter;
        this.errorCode = errorCode;
        this.details = description;

        // HashMap allows null values, so a null code or description is stored as a null entry
        // rather than rejected.
        this.put(ErrorParamsMap.lookupStrings[1], errorCode);
        this.put(ErrorParamsMap.lookupStrings[0], description);

        if (counterFlag != 0) {
            BuildFlags.counter++;
        }
    }

    // Decodes the lookup strings with a rotating XOR key
    static {
        // target aliases decoded, and field selects the slot the current pass writes. Each pass of
        // the outer loop produces one string.
        String[] decoded = new String[2];
        String[] target = decoded;
        int field = 0;
        String next = "";
        // The starting pass of -1 takes the default branch, which writes slot 0 and queues pass 0
        // for slot 1. Pass 0 writes slot 1 and leaves the loop.
        int nextPass = -1;

        decode:
        while (true) {
            int pass = nextPass;
            char[] data = next.toCharArray();
            int length = data.length;
            int off = 0;
            int limit = length;
            char[] chars = data;
            int state;
            // A one-character input goes straight to the XOR state. Any other length first checks
            // whether every character has been processed.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }

            while (true) {
                if (state == 0) {
                    char[] buffer = chars;
                    int index = off;
                    // Each entry XORs the single character at off with a key picked by off % 5, so
                    // the key repeats every five positions. With a nonzero limit it breaks out
                    // after that one character.
                    while (true) {
                        char testChar = buffer[index];
                        int key;
                        switch (off % 5) {
                            case 0:
                                key = 74;
                                break;
                            case 1:
                                key = 50;
                                break;
                            case 2:
                                key = 28;
                                break;
                            case 3:
                                key = 83;
                                break;
                            default:
                                key = 104;
                                break;
                        }
                        buffer[index] = (char) (testChar ^ key);
                        off++;
                        if (limit != 0) {
                            break;
                        }
                        buffer = chars;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }

                // Once off reaches limit, the whole array has been processed and becomes an
                // interned String.
                if (limit <= off) {
                    String value = new String(chars).intern();
                    switch (pass) {
                        case 0:
                            target[field] = value;
                            break decode;
                        default:
                            target[field] = value;
                            target = decoded;
                            field = 1;
                            next = "";
                            nextPass = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }

        // The array is published only after both slots are written.
        lookupStrings = decoded;
    }
}
