/*
 * Keeps a queue of request records for upload. addEntry stamps each built record with the next id
 * and the current user, adds it to the in-memory list and to the given EntryStore, and schedules
 * one ResetAndFlushTask to commit the store. ensureOpen has to run before entries are added, so
 * that stored entries are loaded and nextId continues after them. processPostResponse removes
 * entries only when the server answers with a 2xx status. The list is guarded by lock, so
 * getEntries can hand out copies while the looper thread changes it.
 */
package com.apptimize;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

// The upload queue on its LooperThread: the entries queued, kept in the EntryStore until a post of them is answered.
// Its operations run on that thread only (the tasks posted to handler).
class SyncSession {
    final EventTracker tracker;
    final Handler handler;
    private final EntryStore store;
    private final Object lock = new Object();
    /**
     * Shared through getCurrentLatch; this class only holds the reference and never sets or awaits
     * it.
     */
    private final AtomicReference<CountDownLatch> currentLatch = new AtomicReference<>();
    private final List<RequestRecord> entries = new ArrayList<>();
    private String userId;
    private long nextId;
    private boolean open;
    private boolean flushPending;

    SyncSession(EventTracker tracker, EntryStore store, String userId) {
        this.tracker = tracker;
        this.store = store;
        this.userId = userId;
        LooperThread thread = new LooperThread(this);
        thread.start();
        // The thread is started first so that awaitLooper can return its looper; every task posted
        // to handler then runs on that thread.
        this.handler = new Handler(thread.awaitLooper());
    }

    // Loads the entries kept from before once, and runs the calls recorded while the context was not ready
    void ensureOpen() {
        if (!open) {
            // Loading happens once; later calls go straight to draining the recorded calls.
            open = true;
            List<RequestRecord> stored = store.load();
            synchronized (lock) {
                entries.addAll(stored);
            }
            if (!stored.isEmpty()) {
                // Ids continue after the last stored entry: if it carries id 41, the next entry
                // gets 42; a missing id reads as 0, giving 1.
                nextId = stored.get(stored.size() - 1).json.optLong(EntryStore.ID) + 1;
            }
        }
        if (tracker.appContext.isReady()) {
            // recorded names are hidden, so the calls are told apart by their arity
            for (Object[] call : tracker.eventRecorder.drain()) {
                if (call.length == 2) {
                    addEntry((AbstractBuilder) call[0], (EntryStore) call[1]);
                } else {
                    setUserId((String) call[0]);
                }
            }
        }
    }

    void addEntry(AbstractBuilder builder, EntryStore entryStore) {
        RequestRecord entry = builder.build();
        try {
            entry.json = entry.toJson().put(EntryStore.ID, nextId).put("user", userId);
        } catch (JSONException e) {
            // A record that cannot be serialized is dropped and does not use up an id.
            return;
        }
        nextId++;
        synchronized (lock) {
            entries.add(entry);
        }
        entryStore.putAll(Collections.singletonList(entry.json));
        // Many additions made before the flush runs share one posted task; flush clears the flag,
        // so the next addition posts again.
        if (!flushPending) {
            flushPending = true;
            handler.post(new ResetAndFlushTask(this));
        }
    }

    // Writes the entries added since the last flush to disk
    void flush() {
        flushPending = false;
        store.commit();
    }

    // Entries added from now on belong to this user
    void setUserId(String userId) {
        this.userId = userId;
    }

    // A 2xx answer drops the posted entries; otherwise they stay for the next post
    void processPostResponse(List posted, HttpURLConnection connection) {
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            // Without a status, the entries stay queued for the next post.
            return;
        }
        // Only 200 to 299 count: 204 gives 2 and drops the entries, while 304 gives 3 and keeps
        // them.
        if (code / 100 != 2) {
            return;
        }
        synchronized (lock) {
            entries.removeAll(posted);
        }
        // The same entries leave the store, and the commit writes that removal out.
        store.removeAll(posted);
        store.commit();
    }

    List<RequestRecord> getEntries() {
        synchronized (lock) {
            // Returns a copy, so the caller can iterate while the session keeps adding and
            // removing entries.
            return new ArrayList<>(entries);
        }
    }

    AtomicReference<CountDownLatch> getCurrentLatch() {
        return currentLatch;
    }

    Object getLock() {
        return lock;
    }
}
