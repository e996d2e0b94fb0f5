/*
 * Local HTTP server for tests that stores the JSON body of each POST to /RPC in calls and replies
 * to every request with the same fixed text.
 */
package ralraTo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** A service at /RPC for the tests: it keeps each call it gets and answers them all with one text. */
public class RecordingService implements AutoCloseable {
    public final List<JSONObject> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public RecordingService(String answer) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address; port() reports it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/RPC", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the body byte by byte until end of stream; a body that is not JSON makes
                // the constructor below throw.
                for (int b; (b = in.read()) >= 0; ) body.write(b);
                calls.add(new JSONObject(body.toString("UTF-8")));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still running.
        server.stop(0);
    }
}
