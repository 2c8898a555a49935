package com.apptimize;

final class BuildFlags {
    static boolean debug;
    static boolean loopGuard;
    static int counter;

    // A variable or code block key as log messages show it
    static String formatKey(String key) {
        return key;
    }
}
