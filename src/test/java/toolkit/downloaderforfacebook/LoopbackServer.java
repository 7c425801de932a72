package toolkit.downloaderforfacebook;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** A small HTTP server on loopback that serves the given bytes at any path (or their rest from a range), for the download tests. */
public class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();

    public LoopbackServer(byte[] body) throws IOException {
        this(body, 0);
    }

    /** A server that answers every request with that error status and the given body (none when empty). */
    public LoopbackServer(byte[] body, int error) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (error != 0) {
                exchange.sendResponseHeaders(error, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                return;
            }
            // As a web server does: "Range: bytes=N-" gets the rest (206), or 416 past the end.
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from >= body.length && range != null) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
    }

    /** The address of a file of that name on this server, e.g. url("clip.mp4?x=1"). */
    public String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
