// Stand-in for the results server, which can't be had: an HTTP server on 127.0.0.1 (the JDK's HttpServer, on a free
// port) that keeps the body of each batch posted to it and answers 200, or once the error status given to failNext
// (a refused batch is not kept). For tests only.
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ResultsServer implements AutoCloseable {
    public final List<String> batches = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextStatus = new AtomicInteger(200);
    private final HttpServer server;

    public ResultsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int status = nextStatus.getAndSet(200);
            if (status == 200) {
                batches.add(body);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    // The address the SDK is to post to
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/results";
    }

    // The next post is answered with this status
    public void failNext(int status) {
        nextStatus.set(status);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
