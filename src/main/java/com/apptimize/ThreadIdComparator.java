package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
        @Override
        public int compare(Thread lhs, Thread rhs) {
            return ThreadStackMonitor.threadKey(lhs).compareTo(ThreadStackMonitor.threadKey(rhs));
        }
}
