/*
 * Serves in-memory responses over HTTP on the loopback interface, at a port the system picks,
 * keyed by request path. put stores a status, content type and body under a path and returns the
 * URL that fetches it. handle looks up the request path, answers 404 when nothing is stored there,
 * and streams the body in one write or in timed chunks. Handlers run on a cached thread pool while
 * tests keep calling put, which is why the map is concurrent. bytesAt turns a URL back into the
 * body it serves with status 200.
 */
package com.dranelix.LaguRhomaIramaOffline.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The run's own web site on loopback, serving the files a saved playlist points at. A file put
 * as slow is sent half a kilobyte at a time, a tenth of a second apart.
 */
public final class WebServer implements AutoCloseable {

    /**
     * One canned response. Its fields are final, so a handler thread that fetches it from the map
     * sees a consistent set.
     */
    private static final class Resource {
        final int status;
        final String contentType;
        final byte[] body;
        final boolean slow;

        Resource(int status, String contentType, byte[] body, boolean slow) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.slow = slow;
        }
    }

    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;

    public WebServer() throws IOException {
        // Port 0 asks the system for a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /**
     * The URL of path on this server.
     */
    public String url(String path) {
        // The host is written as localhost while the socket is bound to the loopback address. The
        // port is read from the bound socket, so it is the one the system chose.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * A second put on the same path replaces the first, and requests after that get the new
     * response.
     */
    public String put(String path, int status, String contentType, byte[] body, boolean slow) {
        resources.put(path, new Resource(status, contentType, body, slow));
        return url(path);
    }

    byte[] bytesAt(String url) {
        for (Map.Entry<String, Resource> entry : resources.entrySet()) {
            // The stored path goes through url, so it matches exactly the string that put
            // returned. A resource with any status other than 200 never matches, and null comes
            // back when nothing does.
            if (url(entry.getKey()).equals(url) && entry.getValue().status == 200) {
                return entry.getValue().body;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // getPath leaves out the query string, so a request for /a.wav?x=1 gets the resource put
        // at /a.wav.
        Resource resource = resources.get(exchange.getRequestURI().getPath());
        if (resource == null) {
            resource = new Resource(404, "text/plain", "not found".getBytes(), false);
        }
        exchange.getResponseHeaders().set("Content-Type", resource.contentType);
        exchange.sendResponseHeaders(resource.status, resource.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < resource.body.length; ) {
                // A fast resource writes its whole length at once, so the loop runs only once. A
                // slow 1200-byte body goes out as 512, 512 and 176 bytes, with a pause after each
                // write.
                int count = resource.slow ? Math.min(512, resource.body.length - offset) : resource.body.length;
                out.write(resource.body, offset, count);
                out.flush();
                offset += count;
                if (resource.slow) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, as a cancelled download does
        }
    }

    @Override
    public void close() {
        server.stop(0);
        // shutdownNow interrupts the handler threads, so a slow response sleeping between chunks
        // ends through the catch in handle.
        threads.shutdownNow();
    }
}
