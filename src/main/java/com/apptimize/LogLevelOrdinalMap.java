/*
 * Maps each ApptimizeOptions.LogLevel ordinal to a fixed number from 1 for VERBOSE to 5 for ERROR.
 * Any slot not assigned stays 0, and each assignment is skipped if its constant is missing at run
 * time.
 */
package com.apptimize;

class LogLevelOrdinalMap
{
    static final int[] ordinalMap = new int[ApptimizeOptions.LogLevel.values().length];
    
    static {
        try {
            ordinalMap[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
