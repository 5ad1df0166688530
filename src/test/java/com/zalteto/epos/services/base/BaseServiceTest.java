/*
 * Checks how the FuturePos login and order services turn HTTP answers into results or
 * ServiceLayerExceptions, using a JDK HttpServer on the loopback address. Each test sets status
 * and body, the server's handler replies with exactly these, and it records the raw query of the
 * request. drawersError sets an answer, calls getDrawersList expecting it to throw, and returns
 * the ErrorInfo for the test to inspect.
 */
package com.zalteto.epos.services.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.Drawer;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.futurepos.FuturePosLoginService;
import com.zalteto.epos.services.futurepos.FuturePosOrderService;
import com.zalteto.epos.services.futurepos.JSONParser;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The services against a loopback server that answers with a set status and body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseServiceTest {
    private HttpServer server;
    /**
     * These fields are volatile because the test thread writes them and the server's handler
     * thread reads them, or writes lastQuery.
     */
    private volatile int status;
    private volatile String body;
    private volatile String lastQuery;
    private FuturePosLoginService login;
    private FuturePosOrderService orders;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body, a length of -1 tells HttpExchange to send no response body;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The base URL is built from the port the server actually bound.
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ServicesModel model = new ServicesModel() {
            public int getConnectTimeout() { return 5; }
            public int getDataReadTimeout() { return 5; }
            public File getCacheDir() { return RuntimeEnvironment.getApplication().getCacheDir(); }
            public String getString(int id) { return RuntimeEnvironment.getApplication().getString(id); }
            public String getDeviceId() { return "dev-1"; }
            public HttpUrl.Builder getServerUrl() { return HttpUrl.get(url).newBuilder(); }
            public boolean isFileExists(String fileName) { return false; }
        };
        // A US-locale parser is shared by both services, so numbers in answers read with US
        // separators.
        JSONParser parser = new JSONParser(Locale.US);
        login = new FuturePosLoginService(new OkHttpClient(), model, parser);
        orders = new FuturePosOrderService(new OkHttpClient(), model, parser);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * fail throws AssertionError, which the catch does not take, so a call that returns normally
     * fails the test; the return null is only there to satisfy the compiler.
     */
    private ErrorInfo drawersError(int code, String answer) {
        status = code;
        body = answer;
        try {
            login.getDrawersList("1234", false);
            fail("no exception for " + code + " " + answer);
            return null;
        } catch (ServiceLayerException e) {
            return e.errorInfo();
        }
    }

    @Test
    public void listsTheDrawersTheServerSends() throws Exception {
        status = 200;
        body = "{\"d\":[{\"i\":3,\"t\":\"Bar\"},{\"i\":4,\"t\":\"Terrace\"}]}";
        List<Drawer> drawers = login.getDrawersList("1234", true);

        // The query carries the device id, a=7, the PIN, and ali=y for the true flag passed in.
        assertEquals("uid=dev-1&a=7&p=1234&ali=y", lastQuery);
        assertEquals(2, drawers.size());
        assertEquals(ServicesUtils.toUuid(3), drawers.get(0).id());
        assertEquals("Terrace", drawers.get(1).toString());
    }

    @Test
    public void turnsErrorObjectsAndStatusesIntoServiceLayerExceptions() throws Exception {
        ErrorInfo e = drawersError(200, "{\"e\":{\"t\":\"Shift closed\",\"s\":\"DENY\"}}");
        assertEquals(ErrorStatus.DENY, e.errorStatus());
        assertEquals("Shift closed", e.message());

        e = drawersError(200, "{\"e\":{\"t\":\"Hi\",\"s\":\"POPUP_MSG\",\"title\":\"News\",\"textColor\":5}}");
        assertEquals(ErrorStatus.POPUP_MSG, e.errorStatus());
        assertEquals("News", e.title());
        assertEquals(5, e.textColor());

        // A status name the client doesn't know falls back to WARNING.
        e = drawersError(200, "{\"e\":{\"t\":\"Odd\",\"s\":\"NO_SUCH\"}}");
        assertEquals(ErrorStatus.WARNING, e.errorStatus());

        // An "ex" answer becomes an ERROR with the access-denied message resource.
        e = drawersError(200, "{\"ex\":\"wrong pin\"}");
        assertEquals(ErrorStatus.ERROR, e.errorStatus());
        assertEquals(R.string.msg_access_denied, e.messageResId());

        // HTTP 400 becomes a WARNING that keeps the body as extra details and a response text
        // prefixed with "(400)".
        e = drawersError(400, "missing p");
        assertEquals(ErrorStatus.WARNING, e.errorStatus());
        assertEquals(R.string.msg_error_400, e.messageResId());
        assertEquals("missing p", e.extraDetails());
        assertTrue(e.response(), e.response().startsWith("(400)"));

        e = drawersError(503, "");
        assertEquals(R.string.msg_unexpected_error, e.messageResId());
        assertTrue(e.response(), e.response().startsWith("(503)"));

        // A body that isn't JSON becomes an ERROR whose details begin with "Bad JSON".
        e = drawersError(200, "<html>");
        assertEquals(ErrorStatus.ERROR, e.errorStatus());
        assertTrue(e.extraDetails(), e.extraDetails().startsWith("Bad JSON"));

        // A list request answered with an object carrying "e".
        status = 200;
        body = "{\"e\":{\"t\":\"No levels\",\"s\":\"INFO\"}}";
        try {
            orders.getPriceLevels();
            fail();
        } catch (ServiceLayerException ex) {
            assertEquals(ErrorStatus.INFO, ex.errorInfo().errorStatus());
            assertEquals("No levels", ex.errorInfo().message());
        }
    }

    @Test
    public void unreachableServerIsANetworkWarning() {
        // The server is stopped before the request, so the connection fails with an IOException
        // that is reported as a network warning.
        server.stop(0);
        ErrorInfo e = drawersError(200, "{}");
        assertEquals(ErrorStatus.WARNING, e.errorStatus());
        assertTrue(e.isIOException());
        assertEquals(R.string.msg_network_error, e.messageResId());
        assertEquals("Network error: the server cannot be reached",
                RuntimeEnvironment.getApplication().getString(e.messageResId()));
    }
}
