// Stand-in for the remote editor, which can't be had: a WebSocket server on 127.0.0.1 (Java-WebSocket's
// WebSocketServer, on a free port) that sends the SDK the commands it is given as text frames and keeps
// what the SDK sends, binary frames gunzipped. For tests only.
package com.apptimize.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EditorServer extends WebSocketServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final AtomicInteger opens = new AtomicInteger();
    public final AtomicInteger closes = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    public EditorServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        setDaemon(true);
    }

    // Starts listening; returns the address the SDK is to dial.
    public String open() throws InterruptedException {
        start();
        if (!started.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("not started");
        }
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    // Sends a command (JSON text) to every connected SDK.
    public void command(String json) {
        broadcast(json);
    }

    // Drops every link, as an editor that goes away.
    public void drop() {
        for (WebSocket connection : getConnections()) {
            connection.close();
        }
    }

    // Waits at most `millis` for the counter to reach `count`.
    public static boolean await(AtomicInteger counter, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (counter.get() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return counter.get() >= count;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        opens.incrementAndGet();
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        closes.incrementAndGet();
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        received.add(message);
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            received.add(e.toString());
        }
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
    }
}
