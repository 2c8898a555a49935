/*
 * Tests an image cache backed by a single-thread download executor, using a PNG built in setUp and
 * served by a local HttpServer. One test checks that downloaded drawables reach a mapper and are
 * kept on disk. Another checks that base-64 response values are decoded and kept. A third checks
 * that loads which cannot be fetched finish by emptying the callbacks once the main looper runs.
 * Each test gets a fresh cache and PNG, and tearDown stops the download thread so queued work does
 * not outlive the test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The image schemes, property names and drawable type keys are hidden (empty) strings: no payload yields an image
// URI and fetchAll sends every scheme down its unsupported branch, so the loaders are driven where they still run.
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /**
     * One thread, so downloads queued by the cache run one at a time off the test thread; tearDown
     * shuts it down.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private ImageCache cache;
    private byte[] png;

    @Before
    public void setUp() {
        cache = new ImageCache(RuntimeEnvironment.getApplication(), new MainThread(), downloads, null, new AppContext(null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 ARGB bitmap compressed as PNG at quality 100 gives real image bytes that a bitmap
        // decoder accepts.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
    }

    @After
    public void tearDown() {
        downloads.shutdownNow();
    }

    /**
     * Polls every 10 ms for up to 5 seconds and returns quietly on timeout, so the caller's next
     * assertion is what fails if the condition never came true.
     */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!done.call() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void imageFromALocalServerIsCachedForViewsAndOnDisk() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            // A path ending in .png gets the image with its exact length; any other path gets 404
            // with length -1, which HttpServer takes as no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(png);
                }
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final URI uri = new URI(base + "/a.png");
        final DrawableMapper mapper = cache.newDrawableMapper();
        try {
            // The download runs on the downloads executor, so the await below waits until the
            // mapper can resolve the URI.
            cache.downloader.download(uri, 0);
            await(() -> mapper.lookup(uri) != null);
            assertTrue(mapper.lookup(uri) instanceof BitmapDrawable);
            // The mapper works both ways: from the URI to the drawable, and from the drawable back
            // to its URI.
            assertEquals(uri, mapper.uriFor(mapper.lookup(uri)));
            // The server answers /missing with 404, so fetchBlocking yields null; this still
            // counts as one request.
            assertNull(cache.downloader.fetchBlocking(new URI(base + "/missing")));
        } finally {
            server.stop(0);
        }
        // The server is stopped, so this fetch can only succeed from what the first download
        // stored. A hit count of 2 (a.png plus /missing) shows no third request was made.
        assertNotNull(cache.downloader.fetchBlocking(uri));
        assertEquals(2, hits.get());
    }

    @Test
    public void dataUriIsDecodedAndKept() throws Exception {
        // NO_WRAP keeps the encoded text on one line, so the same string can also serve as a URI
        // below.
        String data = Base64.encodeToString(png, Base64.NO_WRAP);
        cache.handleResponse(new JSONObject().put("", data));
        // Using the same base-64 text as a URI finds the image that handleResponse decoded.
        assertNotNull(cache.downloader.fetchBlocking(new URI(data)));
        // Not base-64: logged and dropped.
        cache.handleResponse(new JSONObject().put("", "%%%"));
    }

    @Test
    public void unsupportedOrMissingSchemeEndsTheLoadInsteadOfWaiting() throws Exception {
        // One URI has a scheme no loader handles, and the other is a relative path with no scheme
        // at all.
        for (String uri : new String[] {"ftp://127.0.0.1/a.png", "images/a.png"}) {
            cache.startLoadHandler.dispatch("", uri);
            // dispatch registers a callback that another thread may add, so the test waits for it
            // to appear before asserting.
            await(() -> !cache.callbacks.isEmpty());
            // callbacks is read under the cache's own monitor.
            synchronized (cache) {
                assertFalse(cache.callbacks.isEmpty());
            }
            // Running the main looper delivers the posted completion, which must empty the
            // callbacks rather than leave the load waiting.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cache.callbacks.isEmpty());
        }
        // A payload without image URIs completes at once.
        final AtomicInteger done = new AtomicInteger();
        JSONObject stateList = new JSONObject().put("", new JSONObject().put("", new JSONArray()));
        cache.load(Collections.singletonList(new PayloadBundle(
                Collections.<JsonItem>singletonList(new JsonEntry("", stateList)),
                Collections.<JsonValueMap>emptyList())), new SdkTask() {
            @Override
            public void run() {
                done.incrementAndGet();
            }
        });
        // The count is checked with no wait, so the task must have run synchronously inside load.
        assertEquals(1, done.get());
    }
}
