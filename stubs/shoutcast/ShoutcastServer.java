package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast stream server, which can't be had here. It listens on loopback at the
 * port given (the runs take it from the shoutcast.port setting) and serves:
 * - /7.html, the status page, built from its own counters: current listeners, server status,
 *   peak listeners, max listeners, unique listeners, bitrate and the title now playing;
 * - any other path as the stream: each request counts as a listener while it is being sent a
 *   second of silence at the stream's bitrate.
 */
public final class ShoutcastServer implements AutoCloseable {
    private final HttpServer server;
    private final int maxListeners;
    private final int bitrate;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;
    private volatile String title;

    public ShoutcastServer(int port, int maxListeners, int bitrate, String title) throws IOException {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The stream's URL on this machine.
     */
    public String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + title;
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("/7.html".equals(exchange.getRequestURI().getPath())) {
            byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine() + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            out.write(new byte[bitrate * 1000 / 8]);
        } catch (IOException e) {
            // the listener went away
        } finally {
            listenerLeft();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
