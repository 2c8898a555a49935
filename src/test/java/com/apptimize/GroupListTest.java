/*
 * Runs a GroupListStore's URL fetcher against a local JDK HttpServer that serves one good list, a
 * 404, and a connection closed without any response. Only the good list is kept, parsed as a set
 * of trimmed, non-empty, distinct lines. It is then saved to the SharedPreferences file named by
 * the environment, reloaded by a fresh store on the same environment, and dropped by
 * applyRetainedKeys with an empty set.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

    /**
     * Each call opens a new store on the same "groups" environment, so a second store reads what
     * the first one saved.
     */
    static GroupListStore open() {
        return new GroupListStore(new SdkEnvironment(RuntimeEnvironment.getApplication(), "groups"),
                new AppContext(new EventReporter()), null, new MainThread(), null);
    }

    @Test
    public void servesAFetchedGroupListAndKeepsItAfterARestart() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress().getPort() then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/groups", exchange -> {
            // "u1\n u2 \n\nu1\n" gives {u1, u2}: the spaces round u2 are trimmed, the blank line
            // is dropped and the second u1 merges with the first.
            byte[] body = "u1\n u2 \n\nu1\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Closing without sending headers makes the fetch fail with no status at all.
        server.createContext("/broken", exchange -> exchange.close());
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            GroupListStore store = open();
            UrlFetcher fetcher = (UrlFetcher) store.getFetcher();
            for (String path : Arrays.asList("/groups", "/missing", "/broken")) {
                // Each task runs synchronously on the test thread, with the fetcher serving as
                // both fetcher and callback.
                new FetchUrlTask(fetcher, base + path, fetcher).run();
            }
            // Only the /groups URL appears; the 404 and the broken connection add no entry.
            Map<String, Set<String>> expected = Collections.<String, Set<String>>singletonMap(
                    base + "/groups", new HashSet<>(Arrays.asList("u1", "u2")));
            assertEquals(expected, store.createSnapshot().getGroupLists());

            // the save is debounced on the worker thread
            long deadline = System.currentTimeMillis() + 10000;
            while (RuntimeEnvironment.getApplication().getSharedPreferences("groups", Context.MODE_PRIVATE)
                    .getAll().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(expected, open().getGroupLists());

            // An empty retained set removes every list the store holds.
            GroupListStore.applyRetainedKeys(store, Collections.<String>emptySet());
            assertTrue(store.getGroupLists().isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
