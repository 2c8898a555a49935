/*
 * Robolectric tests that drive a CommandChannel against a local EditorServer. setUp builds an
 * ExperimentManager from fresh stores, then a channel whose delegate counts refreshes and fails
 * the first one, registers a foreground tracker and starts the channel. tearDown turns DebugConfig
 * off, then stops the channel and the server. The tests follow the link through foreground and
 * background, commands, log streaming and image requests, counting opens and closes on the server
 * and logged frames on the client; every wait gives up after 8 s.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.apptimize.stubs.EditorServer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// The editor link (CommandChannel over RealtimeClient) against the stand-in editor on the loopback.
// Its command names are hidden strings, so every command reaches the first branch (refresh); and its
// frames to the editor are gzip'd under a hidden charset name, so none leaves the SDK: with DebugConfig on, each
// frame stopped there is logged.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EditorLinkTest {
    private final EditorServer server = new EditorServer();
    /**
     * Bumped by the delegate on every refresh, the failing first one included.
     */
    private final AtomicInteger refreshes = new AtomicInteger();
    private CommandChannel channel;
    private AppContext context;
    private ExperimentManager manager;

    @Before
    public void setUp() throws Exception {
        String address = server.open();
        context = new AppContext(new EventReporter());
        Context app = RuntimeEnvironment.getApplication();
        SdkEnvironment env = new SdkEnvironment(app, "primary");
        manager = new ExperimentManager(new ExperimentStore(env, context, false),
                new EventTracker(context, new EntryStore(app, "editorEvents"), null), Collections::emptyList,
                new MetricsStore(), new AttributeStore(), new FeatureFlagStore(), new GroupListStore(env, context,
                new GroupListCallbacks() { }, new MainThread(), ThreadPools.taskPool), new ExperimentTracker(env, context),
                null, null, null, null, HashMap::new, "app", "key", null, new HashMap<>(), new HashMap<>(), env,
                new SdkEnvironment(app, "local"), new TaskDispatcherImpl(), new SyncScheduler(context, 600000L), app,
                context, new RemoteConfig(context, "key"), false, false);
        channel = new CommandChannel("key", "user", "device", address, ConnectionFactory.DEFAULT, manager,
                () -> { }, context, false);
        channel.setDelegate(new CommandDelegate() {
            // the first refresh fails: a failing command must not end the link
            public void refresh() {
                if (refreshes.incrementAndGet() == 1) {
                    throw new IllegalStateException("first");
                }
            }
            public void update(JSONObject cmd) { }
            public void process(JSONObject cmd) { }
            public void report(JSONObject cmd) { }
            public void respond(JSONObject cmd) { }
            public void apply(JSONObject cmd) { }
            public void execute(JSONObject cmd) { }
        });
        // The tracker is how the channel sees activities come and go; with none started, the link
        // stays suspended.
        channel.register(new ForegroundTracker(new ActivityRegistry(RuntimeEnvironment.getApplication()), context,
                null));
        channel.start();
    }

    @After
    public void tearDown() throws Exception {
        // Reset before stopping, so debug logging is off for the next test even if stop throws.
        DebugConfig.enabled = false;
        channel.stop();
        server.stop(1000);
    }

    private static boolean await(AtomicInteger counter, int count) throws InterruptedException {
        return EditorServer.await(counter, count, 8000);
    }

    private boolean connected() throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        // Polls every 20 ms until connected or 8 s have passed, then returns the last state, so a
        // timeout reads as false.
        while (!channel.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return channel.isConnected();
    }

    // The frames stopped at the hidden gzip charset.
    private static int frames() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RealtimeClient.TAG)) {
            // Only log items carrying an UnsupportedEncodingException count, one for each frame
            // stopped.
            if (item.throwable instanceof UnsupportedEncodingException) {
                count++;
            }
        }
        return count;
    }

    // Connects in the foreground and waits for the hello and the variables.
    private void connectWithFramesShown() throws InterruptedException {
        DebugConfig.enabled = true;
        // setup takes the activity through to resumed, which puts the app in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(connected());
        long end = System.currentTimeMillis() + 8000;
        while (frames() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Exactly 2, the base later tests count from: more once log lines flow, 3 after one image
        // request.
        assertEquals(2, frames());
    }

    @Test
    public void linkRunsInTheForegroundReconnectsAfterADropAndClosesInTheBackground() throws Exception {
        // 300 ms for any early dial to show up before asserting none did.
        Thread.sleep(300);
        assertEquals(0, server.opens.get()); // no activity yet: the link stays suspended

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(connected());

        server.drop(); // the SDK dials again after 3 s
        // The second open is the redial.
        assertTrue(await(server.opens, 2));
        assertTrue(connected());

        activity.pause().stop(); // in the background after the tracker's 600 ms
        // The second close is the one for the background; the first was the drop.
        assertTrue(await(server.closes, 2));
        // 3.5 s is past the 3 s redial delay, so a reconnect would already have shown as a third
        // open.
        Thread.sleep(3500);
        assertFalse(channel.isConnected());
        assertEquals(2, server.opens.get()); // closed for good, not a reconnect

        activity.start().resume();
        // Back in the foreground, the link dials again: the third open.
        assertTrue(await(server.opens, 3));
        assertTrue(connected());
    }

    @Test
    public void commandsFromTheEditorRunTheirBranch() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(connected());

        server.command("{}"); // refresh, whose delegate throws
        assertTrue(await(refreshes, 1));
        server.command("not json"); // logged and dropped
        server.command("{}");
        assertTrue(await(refreshes, 2));
        // Still one open: neither the throwing refresh nor the bad message ended the link.
        assertEquals(1, server.opens.get());
        assertTrue(channel.isConnected());
    }

    @Test
    public void logLinesWrittenWhileTheStreamIsOnGoToTheEditor() throws Exception {
        connectWithFramesShown();
        channel.setUploading(true); // the log-stream command's branch, whose name is hidden
        RemoteLogger.start();
        Logger.errorTagged("EditorLinkTest", "for the editor");
        // The error line, logged while uploading is on and the remote logger runs, adds a frame
        // beyond the 2 from connecting.
        assertTrue(frames() > 2);
    }

    @Test
    public void editorHostedImagesAreAskedForOverTheLinkAndTheReplyIsKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainThread mainThread = new MainThread();
        ImageCache images = new ImageCache(app, mainThread, new DefaultExecutorFactory().get(), null, context);
        // Not kept in a variable: after it is built, the cache's image requests go out over this
        // channel.
        new ViewTracker(app.getClassLoader(), null, channel, context, manager, mainThread, images, false);
        connectWithFramesShown();

        images.listener.requestImage(new URI("editor:1")); // as fetchAll does for the editor's scheme, a hidden one
        // One request, one more frame: 2 + 1 = 3.
        assertEquals(3, frames());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 × 4 PNG, base64-encoded without line breaks, is the reply's data.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // the reply's branch (its command name is hidden); its URI and data URI share a hidden key
        channel.delegate.respond(new JSONObject().put("", data));
        // The data string itself is the URI asked for; a non-null result shows the reply's bytes
        // were kept.
        assertNotNull(images.downloader.fetchBlocking(new URI(data)));
    }
}
