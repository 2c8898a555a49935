package com.apptimize;

abstract class Flags {
    static int state;
}
