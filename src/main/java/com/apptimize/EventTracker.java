/*
 * Each tracking call builds an entry, stamps it with the current time and posts a task to the
 * SyncSession's handler, so all queue changes run in posting order on one thread. Construction and
 * stop both post a ResetAndFlushTask. Reads of pending entries first wait, through a latch, for
 * the earlier tasks to run. Once stopped, adds and user-id changes are dropped.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The event queue: each tracked event, enrollment, counter, session change and user change becomes an upload-log
// entry, queued by the SyncSession on its LooperThread and kept until a post of it is answered.
class EventTracker {
    final AppContext appContext;
    final Recorder eventRecorder = new Recorder();
    private final EntryStore store;
    private final SdkContext context;
    private final SyncSession session;
    /**
     * Volatile so that a stop on one thread is seen at once by callers on other threads without
     * locking.
     */
    private volatile boolean stopped;

    EventTracker(AppContext appContext, EntryStore store, String customerUserId) {
        this.appContext = appContext;
        this.store = store;
        this.context = new SdkContext(appContext.getSessionState().getSessionId());
        this.session = new SyncSession(this, store, customerUserId);
        // Posted before any entry can be added, so the reset runs ahead of every queued add.
        post(new ResetAndFlushTask(session));
    }

    private boolean post(SdkTask task) {
        return session.handler.post(task);
    }

    private void add(AbstractBuilder<?, ?> builder) {
        if (stopped) {
            return;
        }
        // The time is taken on the caller's thread at call time, not when the task later runs.
        builder.setStartTime(System.currentTimeMillis());
        post(new AddEntryTask(session, builder, store));
    }

    private static Map<String, Object> copy(Map<String, Object> properties) {
        // Copies the map so later changes by the caller cannot alter the queued entry; null stays
        // null.
        return properties == null ? null : new HashMap<>(properties);
    }

    void track(String name, EventType type, Map<String, Object> properties) {
        add(new DefaultNamedMapBuilder(context).setName(name).setLabel(type.getKey()).setOptions(copy(properties)));
    }

    void trackWithProperties(String name, Map<String, Object> properties) {
        add(new DefaultNamedMapBuilder(context).setName(name).setOptions(copy(properties)));
    }

    void recordEnrollments(Set<Long> testIds, List<Counters> counters) {
        // The id set and the counters are copied into new collections for the same reason as copy.
        add(new ItemsBuilderImpl(context).setIds(new HashSet<>(testIds)).setItems(new ArrayList<>(counters)));
    }

    void recordSnapshotEnrollments(int snapshotId, Set<Long> testIds, List<Counters> counters) {
        add(new TrackingBuilder(context).setSnapshotId(snapshotId).setIds(new HashSet<>(testIds))
                .setItems(new ArrayList<>(counters)));
    }

    // One test's participation
    void recordCounters(Counters counters) {
        add(new ItemsBuilderImpl(context).setItems(Collections.singletonList(counters)));
    }

    void addSessions(List<JsonValueMap> sessions) {
        add(sessionChange(sessions, 1));
    }

    void removeSessions(List<JsonValueMap> sessions) {
        add(sessionChange(sessions, -1));
    }

    private DefaultIntValueBuilder sessionChange(List<JsonValueMap> sessions, int change) {
        // The change is +1 for added sessions and -1 for removed ones, with the sessions
        // serialized as a JSON array under "sessions".
        return new DefaultIntValueBuilder(context).setIntValue(change)
                .setParams(Collections.<String, Object>singletonMap("sessions", JsonValueMap.toJsonArray(sessions)));
    }

    void setCustomerUserId(String userId) {
        if (!stopped) {
            post(new SetUserIdTask(session, userId));
        }
    }

    // Waits (at most a second) until the tasks posted before have run
    private void awaitQueue() {
        CountDownLatch latch = new CountDownLatch(1);
        // No wait happens if the post is refused. The latch is counted down only when the task
        // runs, after every task posted earlier.
        if (post(new CountDownOnLockTask(session, latch))) {
            try {
                // Returns after one second even without the countdown, so the caller may then read
                // a queue that still has tasks pending.
                latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    List getPendingEvents() {
        awaitQueue();
        return session.getEntries();
    }

    boolean hasPending() {
        // Blocks for up to a second, because it goes through getPendingEvents.
        return !getPendingEvents().isEmpty();
    }

    // The post of these entries was answered
    void markSent(List entries, HttpURLConnection response) {
        // The response is handled on the looper thread, in order with the adds posted before it.
        post(new ProcessPostResponseTask(session, entries, response));
    }

    // Writes the queue to disk and ends the LooperThread
    void stop() {
        // Set before the flush is posted, so no new entry can be queued behind it.
        stopped = true;
        post(new ResetAndFlushTask(session));
        awaitQueue();
        // quitSafely still runs the messages that are already due, including the flush, before the
        // looper ends.
        session.handler.getLooper().quitSafely();
    }

    // Calls made while the context was not ready; SyncSession.ensureOpen runs them once it is
    static final class Recorder {
        private final List<Object[]> calls = new ArrayList<>();

        synchronized void record(String name, Object... args) {
            // Only the argument array is stored; each call's arrays keep the order they were
            // recorded in.
            calls.add(args);
        }

        synchronized List<Object[]> drain() {
            // Copying and clearing under the same lock means a concurrent record lands in either
            // this batch or the next, never in neither.
            List<Object[]> drained = new ArrayList<>(calls);
            calls.clear();
            return drained;
        }
    }
}
