/*
 * Runs an HTTP server on a free loopback port for the download tests. put stores a UTF-8 body
 * under a path, and url builds that path's address. Each request is answered with the stored body,
 * or with 404 and no body. The last request headers for each path are kept in requests, and every
 * .html answer sets a session cookie, so tests can check the headers and cookies a download sends.
 */
package com.solnovio.browserdown;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A site on 127.0.0.1 for the tests: serves the files put into it and keeps each request's headers. */
class LocalSite {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Headers> requests = new ConcurrentHashMap<>();
    final HttpServer server;

    LocalSite() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A later request to the same path replaces the headers stored for it.
            requests.put(path, exchange.getRequestHeaders());
            byte[] body = files.get(path);
            if (path.endsWith(".html")) exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
            // A length of -1 tells the server that no body follows the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void put(String path, String text) {
        files.put(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
