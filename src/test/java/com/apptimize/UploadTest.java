/*
 * Checks the results upload end to end: queued events and metric results go out together in one
 * posted batch, a failed post keeps everything for the next send, the queue is reloaded from disk
 * by a new tracker, and calls made before the context is ready run later in their original order.
 * setUp gives each test a fresh context, tracker, metrics store, scheduler and server. tearDown
 * stops the tracker, then the scheduler, and closes the server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.ResultsServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The results upload: EventTracker, MetricsStore and SyncScheduler driven as ExperimentManager.sendPendingEvents
// drives them, posting to the stand-in results server. The server addresses are a hidden metadata field
// (ExperimentBase.getEntries), so the stand-in's address is handed to post() as that list.
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * One context is shared by the tracker and the scheduler, so setReady changes both at once.
     */
    private AppContext context;
    private EventTracker tracker;
    private MetricsStore metrics;
    private SyncScheduler scheduler;
    private ResultsServer server;
    /**
     * JUnit builds a new instance for every test method, so this state is never shared between
     * tests.
     */
    private final ExperimentState state = new ExperimentState(new ExperimentSpec());

    @Before
    public void setUp() throws Exception {
        context = new AppContext(new EventReporter());
        // Ready is set before the tracker is built so that track records at once;
        // callsWhileNotReadyRunOnceReadyInOrder switches it off to test the holding of calls.
        context.setReady(true);
        tracker = newTracker();
        metrics = new MetricsStore();
        scheduler = new SyncScheduler(context, 60000);
        server = new ResultsServer();
    }

    @After
    public void tearDown() {
        tracker.stop();
        scheduler.stop();
        server.close();
    }

    private EventTracker newTracker() {
        // Every tracker opens the same store name, uploads, so a new tracker finds what an earlier
        // one left; queuedEntriesSurviveARestart depends on this.
        return new EventTracker(context, new EntryStore(RuntimeEnvironment.getApplication(), "uploads"), "user1");
    }

    // What ExperimentManager.sendPendingEvents does
    private boolean send(String... servers) {
        // Results and pending events are read once before posting, and markSent is handed those
        // same objects, not a fresh read.
        TestResults results = metrics.getResults();
        List attempted = tracker.getPendingEvents();
        // The servers are offered in order. The test expects null after an error status, and
        // expects an unreachable address to be passed over in favour of the next server.
        HttpURLConnection response = scheduler.post(Arrays.asList(servers), state, results,
                new HashMap<String, Object>(), new HashMap<String, Object>(), metrics.getSequence(), attempted, null);
        // Only a response marks anything sent, so after a failed post both the metrics and the
        // events stay queued for the next call.
        if (response != null) {
            metrics.markSent(results);
            tracker.markSent(attempted, response);
        }
        return response != null;
    }

    private static Map<String, Object> props(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * optString gives an empty string for a record with no name, as with the enrollment record in
     * queuedEntriesSurviveARestart.
     */
    private static List<String> names(List<?> entries) {
        List<String> names = new ArrayList<>();
        for (Object entry : entries) {
            names.add(((RequestRecord) entry).json.optString("name"));
        }
        return names;
    }

    /**
     * Parses the body of the batch at index batch, counting in arrival order at the server.
     */
    private List<String> postedNames(int batch) throws Exception {
        JSONArray entries = new JSONObject(server.batches.get(batch)).getJSONArray("entries");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            names.add(entries.getJSONObject(i).optString("name"));
        }
        return names;
    }

    @Test
    public void eventAndMetricArriveInOneBatch() throws Exception {
        Map<Long, EventRecord> active = new HashMap<>();
        // Tests 7 and 8 are both active, each with variant id id * 10, so test 7 reports variant
        // 70.
        for (long id : new long[]{7L, 8L}) {
            active.put(id, EventRecord.create(new TestDefinition(null, null, id, null, "t", null, "v",
                    new ArrayList<Variant>(), id * 10, 0, 0)));
        }
        metrics.setResults(active, new ArrayList<EventRecord>());
        // Only test 7 is enrolled, so the values below count for it alone and test 8's metrics
        // stay empty.
        metrics.markTestEnrolled(7L);
        // addValue adds up (2.5 + 1.5 = 4.0) while setValue keeps the last value (9), as the
        // assertions below check.
        metrics.addValue("revenue", 2.5);
        metrics.addValue("revenue", 1.5);
        metrics.setValue("score", 3);
        metrics.setValue("score", 9);
        tracker.track("purchase", EventType.CUSTOM, props("color", "red"));

        assertTrue(send(server.getUrl()));
        assertEquals(1, server.batches.size());
        JSONObject batch = new JSONObject(server.batches.get(0));
        JSONObject event = batch.getJSONArray("entries").getJSONObject(0);
        assertEquals("purchase", event.getString("name"));
        assertEquals("CUSTOM", event.getString("label"));
        assertEquals("red", event.getJSONObject("options").getString("color"));
        assertEquals("user1", event.getString("user"));
        JSONArray results = batch.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            JSONObject values = result.getJSONObject("metrics");
            if (result.getLong("test") == 7L) {
                assertEquals(70L, result.getLong("variant"));
                assertEquals(4.0, values.getDouble("revenue"), 0);
                assertEquals(9.0, values.getDouble("score"), 0);
            } else {
                assertEquals(0, values.length()); // not enrolled: nothing counts for it
            }
        }
        // After a successful send the stored sequence equals the results' sequence and no events
        // remain pending.
        assertEquals(metrics.getResults().getSequence(), metrics.getSequence());
        assertTrue(tracker.getPendingEvents().isEmpty());
    }

    @Test
    public void failedPostKeepsEntriesAndTheNextSendsThemOnce() throws Exception {
        tracker.track("first", EventType.CUSTOM, null);
        // The server answers the next post with status 500, so send returns false and the server
        // records no batch.
        server.failNext(500);
        assertFalse(send(server.getUrl()));
        assertTrue(server.batches.isEmpty());
        assertEquals(Arrays.asList("first"), names(tracker.getPendingEvents()));

        // Closing the server before use leaves an address where nobody answers.
        ResultsServer down = new ResultsServer();
        down.close();
        tracker.trackWithProperties("second", props("k", 1));
        // The first post carries both first and second, and the next post has no entries, so
        // nothing is sent twice.
        assertTrue(send(down.getUrl(), server.getUrl())); // an unreachable server is passed over
        assertTrue(send(server.getUrl()));
        assertEquals(Arrays.asList("first", "second"), postedNames(0));
        assertEquals(Collections.emptyList(), postedNames(1));
    }

    @Test
    public void queuedEntriesSurviveARestart() throws Exception {
        tracker.track("kept", EventType.SCREEN, null);
        // An enrollment record for test 7 is queued between the two events; it has no name, so it
        // reads as an empty string.
        tracker.recordEnrollments(Collections.singleton(7L), Arrays.asList(new Counters(7L, 1L, 2L)));
        tracker.stop();

        tracker = newTracker();
        tracker.track("after", EventType.CUSTOM, null);
        // kept and the enrollment record came back from the store after stop, followed by the
        // event tracked after the restart.
        assertEquals(Arrays.asList("kept", "", "after"), names(tracker.getPendingEvents()));
        assertTrue(send(server.getUrl()));
        JSONArray posted = new JSONObject(server.batches.get(0)).getJSONArray("entries");
        assertEquals("ItemsRequest", posted.getJSONObject(1).getString("kind"));
        assertEquals(7L, posted.getJSONObject(1).getJSONArray("ids").getLong(0));
        // The three posted entries carry three different ids, including across the restart.
        assertEquals(3, new HashSet<>(Arrays.asList(posted.getJSONObject(0).getLong("id"),
                posted.getJSONObject(1).getLong("id"), posted.getJSONObject(2).getLong("id"))).size());

        tracker.stop();
        tracker = newTracker();
        assertTrue(tracker.getPendingEvents().isEmpty()); // the posted entries left the disk too
    }

    @Test
    public void callsWhileNotReadyRunOnceReadyInOrder() {
        // While the context is not ready, track and setCustomerUserId are held back and nothing is
        // queued.
        context.setReady(false);
        tracker.track("early", EventType.CUSTOM, null);
        tracker.setCustomerUserId("user2");
        assertTrue(tracker.getPendingEvents().isEmpty());

        context.setReady(true);
        tracker.track("late", EventType.CUSTOM, null);
        List<?> pending = tracker.getPendingEvents();
        // Both held calls ran once the context was ready and before the later track; early still
        // carries user1 because it ran before the user id changed.
        assertEquals(Arrays.asList("early", "late"), names(pending));
        assertEquals("user1", ((RequestRecord) pending.get(0)).json.optString("user"));
        assertEquals("user2", ((RequestRecord) pending.get(1)).json.optString("user"));
    }
}
