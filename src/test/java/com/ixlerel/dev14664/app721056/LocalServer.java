package com.ixlerel.dev14664.app721056;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server the playlists name at http://localhost:8089/: answers each path it was given with
 * its content type and body, and anything else with 404.
 */
final class LocalServer implements AutoCloseable {
    static final String BASE = "http://localhost:8089";

    private final HttpServer server;
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] page = pages.get(path);
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = bodies.get(path);
                exchange.getResponseHeaders().add("Content-Type", page[0]);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        pages.put(path, new String[]{contentType});
        bodies.put(path, body);
        return this;
    }

    LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
