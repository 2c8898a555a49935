package com.apptimize;

class HookListener {
    static boolean verbose;
}
