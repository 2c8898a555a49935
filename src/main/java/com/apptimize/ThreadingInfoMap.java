/*
 * Builds a map of session and threading details. The constructor copies six values from a
 * SessionInfo through its static getters and adds the given threading model and the current
 * RuntimeHookManager status. Each value goes under a key from an eight-entry string table decoded
 * at class load. The keys are put in an order unrelated to their table index, which does not
 * matter for a HashMap, and all values are read once, during construction.
 */
package com.apptimize;

import java.util.HashMap;

class ThreadingInfoMap extends HashMap<String, Object>
{
    final SessionInfo sessionInfo;
    final String threadingModel;
    private static final String[] STRINGS = new String[8];
    
    ThreadingInfoMap(final SessionInfo sessionInfo, final String threadingModel) {
        this.sessionInfo = sessionInfo;
        this.threadingModel = threadingModel;
        // Each put stores whatever the getter returns, including null, which HashMap accepts as a
        // value.
        this.put(ThreadingInfoMap.STRINGS[7], SessionInfo.getFirst(this.sessionInfo));
        this.put(ThreadingInfoMap.STRINGS[1], SessionInfo.getSecond(this.sessionInfo));
        this.put(ThreadingInfoMap.STRINGS[5], SessionInfo.getThird(this.sessionInfo));
        this.put(ThreadingInfoMap.STRINGS[4], SessionInfo.getFourth(this.sessionInfo));
        this.put(ThreadingInfoMap.STRINGS[2], this.threadingModel);
        this.put(ThreadingInfoMap.STRINGS[6], SessionInfo.getFifth(this.sessionInfo));
        this.put(ThreadingInfoMap.STRINGS[0], SessionInfo.getSixth(this.sessionInfo));
        // The hook status is read only at construction, so the map reflects it as of that moment.
        this.put(ThreadingInfoMap.STRINGS[3], RuntimeHookManager.getStatus());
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
                // The XOR key for this table cycles through 14, 1, 39, 106 and 12 by index mod 5.
                array[n] ^= (char)((j % 5 != 0) ? ((j % 5 != 1) ? ((j % 5 != 2) ? ((j % 5 != 3) ? 12 : 106) : 39) : 1) : 14);
            }
            final String intern = new String(charArray).intern();
            // Eight branches fill slots 0 to 7 in order as i runs from -1 to 6, and case 6 ends
            // the loop.
            switch (i) {
                default: {
                    ThreadingInfoMap.STRINGS[0] = intern;
                    s = "";
                    i = 0;
                    continue;
                }
                case 0: {
                    ThreadingInfoMap.STRINGS[1] = intern;
                    s = "";
                    i = 1;
                    continue;
                }
                case 1: {
                    ThreadingInfoMap.STRINGS[2] = intern;
                    s = "";
                    i = 2;
                    continue;
                }
                case 2: {
                    ThreadingInfoMap.STRINGS[3] = intern;
                    s = "";
                    i = 3;
                    continue;
                }
                case 3: {
                    ThreadingInfoMap.STRINGS[4] = intern;
                    s = "";
                    i = 4;
                    continue;
                }
                case 4: {
                    ThreadingInfoMap.STRINGS[5] = intern;
                    s = "";
                    i = 5;
                    continue;
                }
                case 5: {
                    ThreadingInfoMap.STRINGS[6] = intern;
                    s = "";
                    i = 6;
                    continue;
                }
                case 6: {
                    ThreadingInfoMap.STRINGS[7] = intern;
                    break decode;
                }
            }
        }
    }
}
