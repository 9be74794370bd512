/*
 * Serves the playlists' remote URLs from a JDK HttpServer bound to the loopback address on port
 * 8089. A single root context looks up the exact request path in a concurrent map, so tests can
 * add or replace handlers while the server is running. Each exchange is closed once its handler
 * returns, and close stops the server at once so the next test can bind the port again.
 */
package com.ixlerel.dev14664.app721056;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server the playlists name at http://localhost:8089/: answers each path it was given, and
 * anything else with 404.
 */
final class LocalServer implements AutoCloseable {
    static final String BASE = "http://localhost:8089";

    private final HttpServer server;
    /**
     * Keyed by exact path; getPath drops any query, and there is no prefix matching.
     */
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // A second open server on the same port fails with a BindException, so every test must
        // close its server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        // A cached pool lets a slow handler run without holding up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            HttpHandler handler = handlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                handler.handle(exchange);
            }
            exchange.close();
        });
        server.start();
    }

    LocalServer handle(String path, HttpHandler handler) {
        // A later handler for the same path replaces the earlier one, as the feed refresh test
        // relies on.
        handlers.put(path, handler);
        return this;
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The exact body length is sent as Content-Length, and then the bytes are written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
