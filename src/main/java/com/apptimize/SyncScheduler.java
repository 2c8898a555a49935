/*
 * Wraps a delayed task that, when it fires, asks the attached experiment manager to send its
 * pending events. The manager is attached after construction, so a firing before attach does
 * nothing. post serializes one JSON batch and offers the same bytes to each server in order. The
 * batch holds the app id, metadata snapshot id, sequence, queued entries, active and ended
 * results, attributes, properties and enrolled ids.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Batches the upload: schedule() asks for a post within the interval (calls in between join that post), syncNow()
// for one at once; the post sends the queued entries and the results to the first results server that takes them.
class SyncScheduler {
    /**
     * Both the connect and the read wait time out after 30 seconds for each server.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final DelayedScheduler timer;
    private final long intervalMillis;
    /**
     * Written by attach and read once per firing into a local, so one firing works with a single
     * manager.
     */
    private volatile ExperimentManager manager;

    SyncScheduler(AppContext context, long intervalMillis) {
        this.intervalMillis = intervalMillis;
        // The task is made once; schedule, syncNow and stop all act on that same task.
        this.timer = context.getTaskFactory().create(new SdkTask() {
            @Override
            public void run() {
                ExperimentManager attached = manager;
                if (attached != null) {
                    attached.sendPendingEvents();
                }
            }
        });
    }

    void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    void schedule() {
        timer.scheduleAt(intervalMillis);
    }

    void syncNow() {
        timer.trigger();
    }

    void stop() {
        timer.cancel();
    }

    // Posts to each server address in turn; returns the connection of the first 2xx answer, or null
    HttpURLConnection post(List servers, ExperimentState state, TestResults testResults, Map<String, Object> attributes,
                           Map<String, Object> properties, long sequence, List entries, EnrollmentSnapshot snapshot) {
        // servers holds URL strings. The body is built once, so every server receives identical
        // bytes; a JSON error returns null before any connection is made.
        byte[] body;
        try {
            body = batch(state, testResults, attributes, properties, sequence, entries, snapshot).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
        for (Object server : servers) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL((String) server).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                // Only a 2xx status counts as success. Example: 503 / 100 = 5, so the connection
                // is dropped and the next server is tried. A returned connection is still open for
                // the caller to read and disconnect.
                if (connection.getResponseCode() / 100 == 2) {
                    return connection;
                }
                connection.disconnect();
            } catch (IOException e) {
                // the next server is tried
            }
        }
        // Null means no server answered with 2xx; I/O failures also fall through to the next
        // server.
        return null;
    }

    /**
     * Entries are request records whose stored JSON is copied in queue order; enrolled is present
     * only when a snapshot is given.
     */
    private static JSONObject batch(ExperimentState state, TestResults testResults, Map<String, Object> attributes,
                                    Map<String, Object> properties, long sequence, List entries,
                                    EnrollmentSnapshot snapshot) throws JSONException {
        JSONArray posted = new JSONArray();
        for (Object entry : entries) {
            posted.put(((RequestRecord) entry).json);
        }
        JSONObject json = new JSONObject().put("app", state.getAppId())
                .put("metadataVersion", state.getMetadata().getSnapshotId())
                .put("sequence", sequence).put("entries", posted)
                .put("results", results(testResults.getActiveRecords().values())).put("endedResults", results(testResults.getEndedRecords()))
                .put("attributes", new JSONObject(attributes)).put("properties", new JSONObject(properties));
        if (snapshot != null) {
            json.put("enrolled", new JSONArray(snapshot.getEnrolledIds()));
        }
        return json;
    }

    /**
     * One object per record, holding the test id, the variant id and the record's attributes as
     * metrics.
     */
    private static JSONArray results(Collection<EventRecord> records) throws JSONException {
        JSONArray array = new JSONArray();
        for (EventRecord record : records) {
            array.put(new JSONObject().put("test", record.test.getTestId()).put("variant", record.test.getVariantId())
                    .put("metrics", new JSONObject(record.attributes)));
        }
        return array;
    }
}
