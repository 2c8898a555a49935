/*
 * Keeps one watchdog thread running while the app is in the foreground and stops it on background,
 * with an AtomicReference ensuring at most one is held. It also builds stack dumps. dumpThreads
 * gathers traces of all live threads plus the main looper's thread and splits them into threads
 * whose ids are in a given set and all others. Each group is rendered as text, with a
 * name-and-state line and a joined stack per thread. The constructor's context goes into a static
 * field shared by all instances.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

class ThreadStackMonitor implements AppStateListener {
    static final String TAG;
    /**
     * Static, so each new monitor replaces the context seen everywhere this field is read.
     */
    static AppContext context;
    /**
     * Holds the running watchdog or null. compareAndSet and getAndSet on it keep start and stop
     * from producing two threads.
     */
    private AtomicReference<WatchdogThread> monitorThread;
    /**
     * Orders both TreeMaps in captureStacks, and so the order of threads in each formatted dump.
     */
    private static Comparator<Thread> threadComparator;
    private static final String[] keys;

    public ThreadStackMonitor(final AppContext context, final AppStateMonitor stateMonitor) {
        this.monitorThread = new AtomicReference<WatchdogThread>(null);
        Logger.debugSilent(ThreadStackMonitor.TAG, keys[4]);
        ThreadStackMonitor.context = context;
        // Without a state monitor the watchdog starts at once, and no lifecycle event ever stops
        // it.
        if (stateMonitor == null) {
            this.startMonitor();
            if (!Apptimize.flag) {
                return;
            }
        }
        // Registering before the check means a foreground change right after it still reaches
        // onForeground. A double start is harmless because startMonitor keeps only one thread.
        stateMonitor.addListener(this);
        if (!stateMonitor.isInBackground()) {
            this.startMonitor();
        }
    }

    @Override
    public void onBackground() {
        this.stopMonitor();
    }

    @Override
    public void onForeground(final Activity activity) {
        this.startMonitor();
    }

    private void startMonitor() {
        // A new thread object is built on every call but started only if no watchdog is held;
        // otherwise it is dropped unstarted.
        final WatchdogThread thread = new WatchdogThread(this, 5000, null);
        if (this.monitorThread.compareAndSet(null, thread)) {
            Logger.debugSilent(ThreadStackMonitor.TAG, keys[1]);
            thread.setName(keys[2]);
            thread.start();
        }
    }

    private void stopMonitor() {
        // getAndSet clears the slot atomically, so of two concurrent stop calls only one gets the
        // thread and stops it.
        final WatchdogThread thread = this.monitorThread.getAndSet(null);
        if (thread != null) {
            Logger.debugSilent(ThreadStackMonitor.TAG, keys[3]);
            thread.cancel();
            // interrupt() wakes the thread if it is blocked in sleep or wait, so it does not have
            // to finish that wait before the cancel takes effect.
            thread.interrupt();
        }
    }

    // Splits the stack traces of all threads into those whose ids are in the set and the rest.
    private static ThreadDump captureStacks(final Set<Long> watchedIds) {
        final boolean flag = Apptimize.flag;
        // The main looper's thread is added when getAllStackTraces lacks it, so it always appears
        // in the dump when a main looper exists.
        final Thread mainThread = (Looper.getMainLooper() != null) ? Looper.getMainLooper().getThread() : null;
        final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        if (mainThread != null && !allStackTraces.containsKey(mainThread)) {
            allStackTraces.put(mainThread, mainThread.getStackTrace());
        }
        final TreeMap<Thread, StackTraceElement[]> watchedStacks = new TreeMap<Thread, StackTraceElement[]>(ThreadStackMonitor.threadComparator);
        final TreeMap<Thread, StackTraceElement[]> otherStacks = new TreeMap<Thread, StackTraceElement[]>(ThreadStackMonitor.threadComparator);
        for (final Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
            sorted: {
                // Threads with a null or empty stack are left out of both groups.
                if (entry.getValue() != null) {
                    if (entry.getValue().length > 0) {
                        // Ids are matched as Long values, so the caller's set must hold Long ids.
                        // A watched thread goes only into the watched group.
                        if (watchedIds.contains(entry.getKey().getId())) {
                            watchedStacks.put(entry.getKey(), entry.getValue());
                            if (!flag) {
                                break sorted;
                            }
                            otherStacks.put(entry.getKey(), entry.getValue());
                            if (!flag) {
                                break sorted;
                            }
                        }
                        // Any thread whose id is not in the set goes into the other group.
                        otherStacks.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (flag) {
                break;
            }
        }
        // Both groups are formatted against the same main-thread reference. For example, watched
        // ids {1} put only thread 1 in the first string and every other thread with a stack in the
        // second.
        return new ThreadDump(formatThreads(watchedStacks, mainThread), formatThreads(otherStacks, mainThread));
    }

    /**
     * Skips entries with null or empty stacks. Each kept thread contributes its name-and-state
     * line followed by its joined stack.
     */
    private static String formatThreads(final Map<Thread, StackTraceElement[]> stacks, final Thread mainThread) {
        final boolean flag = Apptimize.flag;
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length > 0) {
                if (entry.getKey() == mainThread) {
                    sb.append("");
                }
                sb.append(formatThread(entry.getKey()));
                sb.append("");
                sb.append(formatStack(entry.getValue()));
                sb.append("");
            }
            if (flag) {
                break;
            }
        }
        return sb.toString();
    }

    private static String formatThread(final Thread thread) {
        // For example, "main RUNNABLE" for a running thread named main.
        return thread.getName() + " " + thread.getState();
    }

    private static String formatStack(final StackTraceElement[] array) {
        final boolean flag = Apptimize.flag;
        // keys[0] is placed only between frames, never before the first, and null or empty input
        // yields an empty string.
        if (array != null && array.length != 0) {
            final StringBuilder sb = new StringBuilder();
            for (final StackTraceElement stackTraceElement : array) {
                if (sb.length() > 0) {
                    sb.append(keys[0]);
                }
                sb.append(stackTraceElement.toString());
                if (flag) {
                    break;
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * The raw Set is passed straight through, and its elements are compared as Long thread ids.
     */
    static ThreadDump dumpThreads(final Set set) {
        return captureStacks(set);
    }

    /**
     * Exposes the name-and-state line for one thread within the package.
     */
    static String threadSummary(final Thread thread) {
        return formatThread(thread);
    }

    // Decodes the string table when the class is loaded.
    static {
        // Five entries land in index order 0 to 4. keys, TAG and the comparator are set only after
        // the last one.
        final String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // Step -1 stores entry 0, steps 0 to 2 store entries 1 to 3, and step 3 stores entry 4 and
        // finishes.
        int step = -1;
        outer:
        while (true) {
            final int currentStep = step;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int position = 0;
            final int limit = length;
            final char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        final char ch = work[at];
                        final int key;
                        switch (position % 5) {
                            case 0:
                                key = 111;
                                break;
                            case 1:
                                key = 77;
                                break;
                            case 2:
                                key = 6;
                                break;
                            case 3:
                                key = 69;
                                break;
                            default:
                                key = 94;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= position) {
                    final String value = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            keys = decoded;
                            // Assigned here, so TAG is available only after this initializer
                            // completes.
                            TAG = ThreadStackMonitor.class.getSimpleName();
                            ThreadStackMonitor.threadComparator = new ThreadIdComparator();
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
}
