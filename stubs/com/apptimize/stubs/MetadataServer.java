// Stand-in for the experiment metadata server, which can't be had: an HTTP server on 127.0.0.1 (the JDK's HttpServer,
// on a free port) that answers each GET with the document a test sets and an ETag computed from the document's bytes,
// or with 304 and no body when the request's If-None-Match is that ETag. It keeps the path and the If-None-Match of
// each request it received. For tests only.
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetadataServer implements AutoCloseable {
    public final List<String> paths = new CopyOnWriteArrayList<>();
    // the If-None-Match of each request, null where there was none
    public final List<String> etagsSent = new CopyOnWriteArrayList<>();
    private volatile byte[] document = new byte[0];
    private final HttpServer server;

    public MetadataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            paths.add(exchange.getRequestURI().getPath());
            etagsSent.add(ifNoneMatch);
            byte[] body = document;
            String etag = etagOf(body);
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ifNoneMatch)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    // The address the SDK is to download from; the SDK adds the app key
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/metadata/";
    }

    // The document served from now on
    public void setDocument(String json) {
        document = json.getBytes(StandardCharsets.UTF_8);
    }

    // The ETag of the document served: its bytes' SHA-256, quoted
    public String getEtag() {
        return etagOf(document);
    }

    private static String etagOf(byte[] body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
            return '"' + String.format("%064x", new BigInteger(1, digest)) + '"';
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
