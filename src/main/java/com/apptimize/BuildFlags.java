package com.apptimize;

final class BuildFlags {
    static boolean debug;
    static boolean loopGuard;
    static int counter;
}
