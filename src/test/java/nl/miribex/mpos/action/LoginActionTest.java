/*
 * Logs in through LoginAction against a local PosServer and checks the events that reach the bus.
 * Four subscribers put session, error, action and server-side events into one list. The await
 * helper polls that list while running the main looper. The success test then triggers the
 * server's pushes over the event stream. First, an area-data request makes the server push a popup
 * message. Then a connection check makes it answer with a ping.
 */
package nl.miribex.mpos.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.zalteto.epos.services.data.ServerSideEvent;
import com.zalteto.epos.services.data.Session;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.Start;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.eventbus.SessionReceivedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.PosServer;

/** Log-in against the server replacement, and what the server then pushes over SSE. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginActionTest {
    /**
     * Every event received, in arrival order; the list is scanned from the start on each pass of
     * await.
     */
    private final List<Object> events = new ArrayList<>();
    private PosServer server;
    private LoginAction loginAction;

    @Subscribe
    public void onSession(SessionReceivedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onError(ResponseErrorEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onActionEvent(ActionEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onServerSideEvent(ServerSideEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port; the port is read back with port() below.
        server = new PosServer(0, PosServer.FUTUREPOS, new File("stubs/server/data.json")).start();
        loginAction = new LoginAction();
        // The action's own settings are pointed at the local server, so the login request goes
        // there.
        loginAction.settings.setString(Settings.Meta.SERVER_HOST, "127.0.0.1");
        loginAction.settings.setString(Settings.Meta.SERVER_PORT, String.valueOf(server.port()));
        loginAction.eventBus.register(this);
    }

    @After
    public void tearDown() {
        // Open activities are finished before the server stops.
        Start.finishAll();
        server.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 s in all, idling the main looper each time so
     * posted events get delivered. It returns the first event of the type whose tag matches; a
     * null tag matches any. The tag is read from ActionEvent.tag() or else from
     * ServerSideEvent.action(), so a non-null tag is only meaningful for those two types.
     */
    private <T> T await(Class<T> type, String tag) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object e : events) {
                if (type.isInstance(e) && (tag == null || tag.equals(e instanceof ActionEvent
                        ? ((ActionEvent) e).tag() : ((ServerSideEvent) e).action()))) {
                    return type.cast(e);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + tag + " in " + events);
    }

    @Test
    public void loginPostsTheSessionAndStartsTheServersEventStream() throws Exception {
        // PIN 2222 is expected to log in; the session arrives later as an event.
        loginAction.login("2222", null, false, false).execAsync();

        Session session = await(SessionReceivedEvent.class, null).getSession();
        assertEquals(Session.Status.LOGIN_SUCCESS, session.status());
        assertTrue(session.hasLoggedIn());

        // UserLogin starts the event stream. Once the first area screen asks for its data, the
        // server pushes the user's waiting message (SERVER_MESSAGE), which EventsController
        // fetches with ServerEventAction ...
        URL areaData = new URL("http://127.0.0.1:" + server.port() + "/booq/pm?a=1&uid="
                + loginAction.settings.getString(Settings.Meta.DEVICE_UUID));
        // Requests the area data with this device's UUID up to 40 times, 250 ms apart, until the
        // popup action event shows up. Each request gives the server a fresh chance to push the
        // message.
        for (int i = 0; i < 40 && events.stream().noneMatch(e -> e instanceof ActionEvent
                && "ServerPopupMessage".equals(((ActionEvent) e).tag())); i++) {
            areaData.openStream().close();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
        }
        await(ActionEvent.class, "ServerPopupMessage");
        // ... and answers a connection check with SSE_PING on the stream, which EventsController
        // hands on over the bus
        new ServerEventAction().checkSSEConnection().execAsync();
        await(ServerSideEvent.class, "SSE_PING");
    }

    @Test
    public void wrongPinPostsTheServersError() throws Exception {
        // The server's error text for this PIN must reach the bus unchanged as a
        // ResponseErrorEvent.
        loginAction.login("5555", null, false, false).execAsync();

        assertEquals("Unknown PIN code", await(ResponseErrorEvent.class, null).errorInfo().message());
    }
}
