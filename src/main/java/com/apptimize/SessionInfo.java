package com.apptimize;

// Six session values that ThreadingInfoMap reports.
class SessionInfo {
    private final Object[] values = new Object[6];

    SessionInfo(Object... values) {
        System.arraycopy(values, 0, this.values, 0, Math.min(values.length, 6));
    }

    static Object _access$000(SessionInfo info) {
        return info.values[0];
    }

    static Object _access$100(SessionInfo info) {
        return info.values[1];
    }

    static Object _access$200(SessionInfo info) {
        return info.values[2];
    }

    static Object _access$300(SessionInfo info) {
        return info.values[3];
    }

    static Object _access$400(SessionInfo info) {
        return info.values[4];
    }

    static Object _access$500(SessionInfo info) {
        return info.values[5];
    }
}
