/*
 * Tests the metadata download that SDK setup starts, against a local MetadataServer that records
 * request paths and the etags sent. setUp points the static ConnectionFetcher.address at the
 * server. tearDown stops the SDK, closes the server and restores the address. Each test starts the
 * SDK and waits through StartedSdk.settle. It then checks the requests made, the current
 * ExperimentState as JSON, and the events queued for reporting.
 */
package com.apptimize;

import static com.apptimize.StartedSdk.context;
import static com.apptimize.StartedSdk.settle;
import static com.apptimize.StartedSdk.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.MetadataServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The metadata download (ConnectionFetcher) that Apptimize.setup starts, pointed at the stand-in metadata server.
// The metadata's JSON keys are hidden, so ExperimentSpec.fromJson refuses every document served: a state to send the
// etag of is run through the started manager instead.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MetadataDownloadTest {
    /**
     * Saved so that tearDown can restore this process-wide value for other tests.
     */
    private final String address = ConnectionFetcher.address;
    private MetadataServer server;

    @Before
    public void setUp() throws Exception {
        server = new MetadataServer();
        server.setDocument("{\"type\":4,\"name\":\"spec\"}");
        ConnectionFetcher.address = server.getUrl();
    }

    @After
    public void tearDown() {
        stop();
        server.close();
        ConnectionFetcher.address = address;
    }

    // Starts the SDK and waits for its worker to finish the download
    private static ExperimentManager start() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key-123456");
        settle();
        return Apptimize.instance.getExperimentManager();
    }

    private static String state(ExperimentManager manager) throws JSONException {
        ExperimentState state = manager.getCurrentState();
        // Serialising the state lets two states be compared by value; null means no state.
        return state == null ? null : state.toJson().toString();
    }

    @Test
    public void startDownloadsOnceAndADocumentThatDoesNotParseIsReportedAndChangesNothing() throws Exception {
        ExperimentManager manager = start();
        // Exactly one request to the metadata path followed by the app key shows that setup
        // downloads once.
        assertEquals(Arrays.asList("/metadata/key-123456"), server.paths);
        // The first request carries no etag because nothing was stored yet.
        assertEquals(Collections.singletonList(null), server.etagsSent);
        assertNull(manager.getCurrentState());
        boolean reported = false;
        for (Object entry : manager.eventTracker.getPendingEvents()) {
            String json = ((RequestRecord) entry).json.toString();
            // A failed parse must be reported as an event naming JSONException and the fetcher's
            // TAG; the |= keeps the flag true once any event matches.
            reported |= json.contains("JSONException") && json.contains(ConnectionFetcher.TAG);
        }
        assertTrue(reported);
    }

    // The stored state does not survive a restart (its metadata's keys are hidden), so the next download is started
    // as the polling interval would start it, over the started manager
    @Test
    public void nextDownloadSendsTheStoredEtagAndNeitherA304NorAFailedRequestChangesTheState() throws Exception {
        ExperimentManager manager = start();
        // Runs a spec under the server's etag, so the manager holds a state whose etag the next
        // request can send.
        manager.runExperimentWithCallback(ExperimentEngineTest.spec(1, false), "url", server.getEtag(), null);
        String state = state(manager);
        ConnectionFetcher fetcher = new ConnectionFetcher(manager, context(), server.getUrl() + "key-123456");
        // A null argument starts a single download; compare the repeating start with 50L below.
        fetcher.start(null);
        settle();
        // The second request sends the stored etag, and the state is unchanged afterwards.
        assertEquals(Arrays.asList(null, server.getEtag()), server.etagsSent);
        assertEquals(state, state(manager));

        // With the server closed the request fails: no path is recorded and the state stays as it
        // was.
        server.close();
        fetcher.start(null);
        settle();
        assertEquals(2, server.paths.size());
        assertEquals(state, state(manager));
    }

    // The polling interval's property key is hidden: the repeating download is started as the start would start it
    @Test
    public void repeatingDownloadEndsWhenTheDeviceGuardSwitchesTheSdkOff() throws Exception {
        ExperimentManager manager = start();
        new ConnectionFetcher(manager, context(), server.getUrl() + "key-123456").start(50L);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for at least three requests, which shows the download repeats.
        while (server.paths.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(server.paths.size() >= 3);
        Apptimize.onActivated(); // the guard's switch-off shuts the SDK down
        // Waiting on an empty task lets any request already on the worker end before the count is
        // taken.
        context().getWorker().executor.submit(() -> { }).get(20, TimeUnit.SECONDS); // a request under way ends
        int requests = server.paths.size();
        // Half a second would bring further requests if the repeating download were still
        // scheduled.
        Thread.sleep(500);
        assertEquals(requests, server.paths.size());
    }
}
