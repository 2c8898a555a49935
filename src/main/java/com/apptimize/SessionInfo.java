/*
 * Keeps up to six values in fixed slots, read back by position through static getters.
 */
package com.apptimize;

// Six session values that ThreadingInfoMap reports.
class SessionInfo {
    private final Object[] values = new Object[6];

    SessionInfo(Object... values) {
        // Arguments beyond six are dropped and missing ones leave null slots. Example: three
        // values fill slots 0 to 2, and getFourth returns null.
        System.arraycopy(values, 0, this.values, 0, Math.min(values.length, 6));
    }

    static Object getFirst(SessionInfo info) {
        return info.values[0];
    }

    static Object getSecond(SessionInfo info) {
        return info.values[1];
    }

    static Object getThird(SessionInfo info) {
        return info.values[2];
    }

    static Object getFourth(SessionInfo info) {
        return info.values[3];
    }

    static Object getFifth(SessionInfo info) {
        return info.values[4];
    }

    static Object getSixth(SessionInfo info) {
        return info.values[5];
    }
}
