/*
 * Sends messages to Android logcat and to RemoteLogger through two private workers, log and
 * logThrowable, which every public method calls with a fixed level and two flags. When
 * DebugConfig.enabled is false, the tagged flag decides whether a message survives, and a
 * surviving message has its tag replaced by a fixed string. The silent flag skips the RemoteLogger
 * call. The static logLevel threshold filters logcat output only while debugging is off, and each
 * level prefixes the message with its own string from a table decoded at class load.
 */
package com.apptimize;

import android.util.Log;

/**
 * Helper class used for logging errors and info to logcat
 */

public class Logger {

    /**
     * Sets the threshold that log and logThrowable compare by ordinal; it only matters while
     * DebugConfig.enabled is false, because with debugging on every level reaches logcat.
     */
    public static void setLogLevel(ApptimizeOptions.LogLevel newLogLevel) {
        logLevel = newLogLevel;
    }

    /**
     * Rebuilds the throwable and its cause chain as plain Throwable objects that keep each message
     * but only the top stack frame. Example: a 20-frame exception caused by a 5-frame one becomes
     * two Throwables with one frame each, and the original exception classes are not kept.
     */
    private static Throwable trimStackTrace(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        
        // The cause is trimmed before this copy is built, so every level of the chain gets the
        // same treatment; the recursion ends at a null cause.
        Throwable ret = new Throwable(throwable.getMessage(), trimStackTrace(throwable.getCause()));
        
        StackTraceElement[] stack = throwable.getStackTrace();
        if (stack.length == 0) {
            ret.setStackTrace(new StackTraceElement[0]);
        } else {
            // keep only the first frame
            ret.setStackTrace(new StackTraceElement[] { stack[0] });
        }
        
        return ret;
    }
    
    /**
     * Not subject to the DebugConfig or logLevel checks that the other methods apply.
     */
    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * Plain variants (not tagged, not silent) are dropped entirely while DebugConfig.enabled is
     * false; when it is true they go to both RemoteLogger and logcat.
     */
    public static void debug(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg);
    }

    public static void debugThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, msg, throwable);
    }

    public static void error(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg);
    }

    public static void errorThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, msg, throwable);
    }

    public static void info(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg);
    }

    public static void infoThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, msg, throwable);
    }

    public static void verbose(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, msg);
    }

    public static void warning(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg);
    }

    public static void warningThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, msg, throwable);
    }

    /**
     * Tagged variants keep logging when DebugConfig is off, but under the fixed tag from the
     * string table instead of the caller's tag.
     */
    public static void debugTagged(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, msg);
    }

    public static void errorTagged(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg);
    }

    public static void errorTaggedThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, msg, throwable);
    }

    public static void infoTagged(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg);
    }

    public static void infoTaggedThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, msg, throwable);
    }

    public static void verboseTagged(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, msg);
    }

    public static void warningTagged(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg);
    }

    public static void warningTaggedThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, msg, throwable);
    }

    /**
     * Silent variants never reach RemoteLogger; like the plain ones, they are dropped entirely
     * when DebugConfig is off.
     */
    public static void debugSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg);
    }

    public static void debugSilentThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, msg, throwable);
    }

    public static void errorSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg);
    }

    public static void errorSilentThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, msg, throwable);
    }

    public static void infoSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg);
    }

    public static void infoSilentThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, msg, throwable);
    }

    public static void warningSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg);
    }

    public static void warningSilentThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, msg, throwable);
    }

    /**
     * Tagged and silent: logcat only, still written when DebugConfig is off, and in that case
     * filtered by logLevel.
     */
    public static void debugTaggedSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, msg);
    }

    public static void errorTaggedSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg);
    }

    public static void errorTaggedSilentThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, msg, throwable);
    }

    public static void infoTaggedSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.INFO, true, true, tag, msg);
    }

    public static void verboseTaggedSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, msg);
    }

    public static void warningTaggedSilent(String tag, String msg) {
        log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg);
    }

    public static void warningTaggedSilentThrowable(String tag, String msg, Throwable throwable) {
        logThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, msg, throwable);
    }

    /**
     * Order matters: the disabled check runs first, so dropped messages never reach RemoteLogger,
     * and the remote call comes before the logLevel filter, so remote logging ignores the
     * threshold.
     */
    private static void log(ApptimizeOptions.LogLevel level, boolean tagged, boolean silent, String tag, String msg) {
        if (!DebugConfig.enabled) {
            // when disabled, only tagged messages are logged, under a fixed tag
            if (tagged) {
                tag = s(9);
            } else {
                return;
            }
        }

        if (!silent) {
            // No throwable is passed; RemoteLogger receives the level's own tag string as well as
            // the caller's tag or its replacement.
            RemoteLogger.log(level.getTag(), tag, msg, null);
        }
        // A message is kept when its level's ordinal is at least logLevel's. Example: with
        // logLevel at ordinal 2 and a message at ordinal 1, 2 > 1 and the message is skipped.
        // While debugging is on, this check filters nothing.
        if (!DebugConfig.enabled && logLevel.ordinal() > level.ordinal()) {
            return;
        }
        // Each level gets its own prefix from the string table; any level outside these five cases
        // is not written to logcat.
        switch (level) {
            case VERBOSE:
                Log.v(tag, s(6) + msg);
                break;
            case DEBUG:
                Log.d(tag, s(7) + msg);
                break;
            case INFO:
                Log.i(tag, s(10) + msg);
                break;
            case WARNING:
                Log.w(tag, s(8) + msg);
                break;
            case ERROR:
                Log.e(tag, s(11) + msg);
                break;
            default:
                break;
        }
    }

    /**
     * Same flow as log, but it uses different table slots for the fixed tag and the prefixes, and
     * it may trim the throwable before anything is sent.
     */
    private static void logThrowable(ApptimizeOptions.LogLevel level, boolean tagged, boolean silent, String tag, String msg, Throwable throwable) {
        if (!DebugConfig.enabled) {
            // when disabled, only tagged messages are logged, under a fixed tag
            if (tagged) {
                tag = s(2);
            } else {
                return;
            }
        }

        // When RuntimeHookManager reports pending counts and debugging is off, the throwable is
        // swapped for its trimmed copy, so RemoteLogger and logcat both see one frame per cause; a
        // null throwable stays null.
        if (RuntimeHookManager.hasPendingCounts() && !DebugConfig.enabled) {
            throwable = trimStackTrace(throwable);
        }
        if (!silent) {
            RemoteLogger.log(level.getTag(), tag, msg, throwable);
        }
        if (!DebugConfig.enabled && logLevel.ordinal() > level.ordinal()) {
            return;
        }
        switch (level) {
            case VERBOSE:
                Log.v(tag, s(1) + msg, throwable);
                break;
            case DEBUG:
                Log.d(tag, s(5) + msg, throwable);
                break;
            case INFO:
                Log.i(tag, s(0) + msg, throwable);
                break;
            case WARNING:
                Log.w(tag, s(4) + msg, throwable);
                break;
            case ERROR:
                Log.e(tag, s(3) + msg, throwable);
                break;
            default:
                break;
        }
    }


    public static int logCounter = 0;
    /**
     * Starts at VERBOSE and is static, so it is shared by every caller; setLogLevel is the only
     * code that changes it.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;


    /**
     * Holds the message prefixes and the fixed tags used when DebugConfig is off; slot 9 is the
     * fixed tag for plain messages and slot 2 the one for throwable messages.
     */
    private static final String[] stringTable;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            stringTable[i] = decode(encoded[i]);
        }
    }

    // each char is XOR-ed with a key cycling over five values
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // i % 5 picks the key, so the pattern repeats every five characters; for example, i =
            // 5 reuses case 0.
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String s(int i) {
        return stringTable[i];
    }
}
