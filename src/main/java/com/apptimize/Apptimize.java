package com.apptimize;

public class Apptimize {
    static boolean flag;
}
