/*
 * Sends bytes through the latest client and forwards that client's events to the sink. connect
 * swaps in a new client under the lock and closes the old one, whose late callbacks live then
 * filters out. send reads the reference under the lock but sends outside it, so a slow send does
 * not hold up connect or the callbacks. No client yet, or one not yet connected, turns into
 * IOException.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

// Connection over Java-WebSocket's client. A client connects once, so each connect makes a new one;
// only the latest client's events reach the sink.
class WebSocketConnection implements Connection {
    private final URI uri;
    private final MessageSink sink;
    private Client current;

    // The client sends no extra headers.
    WebSocketConnection(URI uri, MessageSink sink, List headers) {
        this.uri = uri;
        this.sink = sink;
    }

    @Override
    public void send(byte[] data) throws IOException {
        Client client;
        synchronized (this) {
            client = current;
        }
        if (client == null) {
            // Before the first connect there is no client; the URI becomes the exception message.
            throw new IOException(uri.toString());
        }
        try {
            client.send(data);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void disconnect() {
        // The client stays current after closing, so its onClose still reaches the sink.
        if (current != null) {
            current.close();
        }
    }

    @Override
    public synchronized void connect() {
        Client old = current;
        // The new client becomes current before the old one closes, so the old one's onClose finds
        // itself replaced and is not forwarded.
        current = new Client();
        if (old != null) {
            old.close();
        }
        // Java-WebSocket's connect starts the client's own thread and returns; open and failure
        // arrive later through the callbacks.
        current.connect();
    }

    private class Client extends WebSocketClient {
        Client() {
            super(WebSocketConnection.this.uri);
            // A daemon thread, so an open socket does not keep the process alive.
            setDaemon(true);
        }

        private boolean live() {
            synchronized (WebSocketConnection.this) {
                // Read under the connection's lock, since connect replaces current from another
                // thread.
                return current == this;
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (live()) {
                sink.onOpen();
            }
        }

        @Override
        public void onMessage(String text) {
            if (live()) {
                sink.onText(text);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (live()) {
                // Copies only the remaining bytes, from the buffer's position to its limit.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                sink.onBytes(data);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (live()) {
                sink.onClose(code, reason);
            }
        }

        @Override
        public void onError(Exception error) {
            if (live()) {
                sink.onError(error);
            }
        }
    }
}
