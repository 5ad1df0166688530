/*
 * Runs an SSEController against a bare JDK HttpServer whose answer depends on how many times it
 * has been called. Connections 1 and 2 each get one HEARTBEAT and then the response is closed, so
 * the controller must reconnect. Connection 3 gets 401, which must come out of the controller as a
 * LOGOUT_401 action. The test waits for that action, then checks the order of actions and the
 * number of connections.
 */
package nl.miribex.mpos.controller;

import com.sun.net.httpserver.HttpServer;
import com.zalteto.epos.services.data.ServerSideEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import nl.miribex.mpos.data.Settings;

import static nl.miribex.mpos.Start.settings;
import static nl.miribex.mpos.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the server events rest on: a stream that drops comes back; a 401 logs out. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SSERulesTest {

    /** A stream that sends one event and ends the first time, and answers 401 the third time. */
    @Test
    public void droppedStreamComesBackAndUnauthorisedLogsOut() throws Exception {
        // Counts connections to the stream endpoint; the handler's behaviour depends on the count.
        AtomicInteger connects = new AtomicInteger();
        // Loopback only, port 0 for a free port; a backlog of 0 leaves the queue size to the
        // system.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/booq/SSEServlet", ex -> {
            int n = connects.incrementAndGet();
            if (n == 3) {
                // A length of -1 sends no body, and closing the exchange ends this connection.
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            // A length of 0 means chunked transfer, so the body can be written without a known
            // size.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // One event, ended by the blank line; operation_id carries the connection number,
                // 1 or 2. Leaving the try closes the body, which drops the stream.
                out.write(("data: {\"action\":\"HEARTBEAT\",\"operation_id\":" + n + ",\"heartbeat\":30}\n\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        try {
            Settings settings = settings();
            settings.setString(Settings.Meta.SERVER_PROTOCOL, "http");
            settings.setString(Settings.Meta.SERVER_HOST, "127.0.0.1");
            settings.setString(Settings.Meta.SERVER_PORT, String.valueOf(http.getAddress().getPort()));
            settings.setString(Settings.Meta.SERVER_PATH, "booq");
            // Built directly with the test's settings, not taken from the application.
            SSEController sse = new SSEController(new ConnectivityController(RuntimeEnvironment.getApplication()), settings);
            List<String> actions = new CopyOnWriteArrayList<>();
            sse.getServerSideEvents().map(ServerSideEvent::action).subscribe(actions::add);
            sse.start();
            // Allows up to 15 s for two reconnects and the 401 to come through.
            assertTrue(waitFor(() -> actions.contains("LOGOUT_401"), 15_000));
            // One HEARTBEAT from each of the first two connections must arrive before the logout.
            assertEquals("HEARTBEAT", actions.get(0));
            assertEquals("HEARTBEAT", actions.get(1));
            // Exactly three connections: the controller does not try again after the 401 before
            // this check.
            assertEquals(3, connects.get());
            sse.stop();
        } finally {
            // A delay of 0 stops the server at once, even when an assertion failed.
            http.stop(0);
        }
    }
}
