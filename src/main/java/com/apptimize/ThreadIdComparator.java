/*
 * Orders threads by the string from ThreadStackMonitor.threadSummary, then by thread id.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
        @Override
        public int compare(Thread lhs, Thread rhs) {
            int byName = ThreadStackMonitor.threadSummary(lhs).compareTo(ThreadStackMonitor.threadSummary(rhs));
            // The id breaks ties, so two distinct threads with the same summary still compare
            // unequal. For example, ids 4 and 9 give a negative result.
            return byName != 0 ? byName : Long.compare(lhs.getId(), rhs.getId());
        }
}
