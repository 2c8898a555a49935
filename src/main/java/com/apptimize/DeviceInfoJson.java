/*
 * Builds a JSON object from a DeviceInfo in its constructor. It stores the payloads converted to a
 * JSON array, the app key and the value, each under a key from a three-entry string table decoded
 * when the class loads. Entries are put only once, in the constructor, and the DeviceInfo is kept
 * as a field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoJson extends JSONObject
{
    final DeviceInfo deviceInfo;
    static final String[] STRINGS = new String[3];
    
    DeviceInfoJson(final DeviceInfo deviceInfo) throws JSONException {
        this.deviceInfo = deviceInfo;
        // JSONObject.put can throw JSONException, for example on a non-finite number, which is why
        // the constructor declares it; the order of the three puts does not affect the resulting
        // key set.
        this.put(DeviceInfoJson.STRINGS[1], PayloadBundle.toJsonArray(this.deviceInfo.payloads));
        this.put(DeviceInfoJson.STRINGS[0], this.deviceInfo.appKey);
        this.put(DeviceInfoJson.STRINGS[2], this.deviceInfo.value);
    }
    
    // Decodes the string table.
    static {
        int i = -1;
        String s = "";
        decode:
        while (true) {
            final char[] charArray = s.toCharArray();
            for (int length = charArray.length, j = 0; j < length; ++j) {
                final char[] array = charArray;
                final int n = j;
                // Uses the same five-slot XOR as the other string tables, with this class's own
                // key values, so index 5 reuses the key 44.
                array[n] ^= (char)((j % 5 != 0) ? ((j % 5 != 1) ? ((j % 5 != 2) ? ((j % 5 != 3) ? 4 : 46) : 10) : 71) : 44);
            }
            final String intern = new String(charArray).intern();
            // States run -1, 0, 1 and fill slots 0, 1 and 2 in that order before the loop exits.
            switch (i) {
                default: {
                    DeviceInfoJson.STRINGS[0] = intern;
                    s = "";
                    i = 0;
                    continue;
                }
                case 0: {
                    DeviceInfoJson.STRINGS[1] = intern;
                    s = "";
                    i = 1;
                    continue;
                }
                case 1: {
                    DeviceInfoJson.STRINGS[2] = intern;
                    break decode;
                }
            }
        }
    }
}
