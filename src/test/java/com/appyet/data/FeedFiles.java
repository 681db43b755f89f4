/*
 * Serves test documents over HTTP on the loopback address: the server binds a free port and starts
 * in the constructor, answers each request by looking its path up in files, and replies 200 with
 * the UTF-8 body or 404 when the path is absent. url builds links with the bound port, and stop
 * shuts the server down.
 */
package com.appyet.data;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A loopback HTTP server for tests: serves the documents a test puts in files, 404 otherwise. */
public class FeedFiles {

    public final Map<String, String> files = new HashMap<>();
    public final HttpServer server;

    public FeedFiles() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The length is in bytes, not characters, so non-ASCII text is counted after
                // encoding.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
