/*
 * The id is the millisecond clock read when the class is first initialized, and it stays fixed for
 * the process.
 */
package com.apptimize;

// The id of this process's session, stamped on each stored experiment state
final class ProcessSession {
    private static final Long session = System.currentTimeMillis();

    static Long getId() {
        return session;
    }
}
