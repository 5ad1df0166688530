/*
 * Runs the client's service layer against a local PosServer loaded from stubs/server/data.json,
 * with Robolectric supplying the application, its strings and its cache directory. Each test
 * starts servers through start, builds one services factory per simulated device with device, and
 * logs in through login, which also stores the returned session in the factory so later service
 * calls carry it. Two devices built on one server share that server's state, which the take-over,
 * drawer and event-stream tests depend on. Every server started is recorded in servers and stopped
 * after each test.
 */
package com.zalteto.epos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.Drawer;
import com.zalteto.epos.services.data.IncomingPopupMessage;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.Session.Status;
import com.zalteto.epos.services.futurepos.FuturePosLoginService;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.zalteto.epos.services.winsale.WinsaleLoginService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.PosServer;

/** Log-in through the client's services against the server replacement (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ServerLoginTest {
    /**
     * Every server a test starts, so that stopServers can stop all of them, including both servers
     * started by the loop that tries each server type.
     */
    private final List<PosServer> servers = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient();

    @After
    public void stopServers() {
        for (PosServer s : servers) {
            s.stop();
        }
    }

    private PosServer start(String type) throws Exception {
        // Port 0 is passed and the real port is read back later through port(), which the device's
        // server URL and the event-stream URLs use.
        PosServer s = new PosServer(0, type, new File("stubs/server/data.json")).start();
        servers.add(s);
        return s;
    }

    /** A device: the services factory with a model pointing at the replacement. */
    private ServicesFactoryDelegate device(PosServer server, String uid) {
        // Read once here and captured by the model, so getCacheDir and isFileExists work in the
        // same directory.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Each device gets its own model, and the uid given as its device id is what tells devices
        // apart on the shared server; tablet-1 and tablet-2 are two devices.
        return new ServicesFactoryDelegate(client, new ServicesModel() {
            public int getConnectTimeout() { return 5; }
            public int getDataReadTimeout() { return 15; }
            public File getCacheDir() { return cache; }
            public String getString(int id) { return RuntimeEnvironment.getApplication().getString(id); }
            public String getDeviceId() { return uid; }
            public HttpUrl.Builder getServerUrl() {
                return new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.port()).addPathSegments("booq");
            }
            public boolean isFileExists(String fileName) { return new File(cache, fileName).exists(); }
        });
    }

    /**
     * The session is passed to updateSessionInfo before it is returned; services fetched from the
     * factory afterwards depend on it, as the order, area and event calls in these tests do.
     */
    private static Session login(ServicesFactory f, String pin, UUID drawer, boolean takeOver) throws Exception {
        Session s = f.get(LoginService.class).login("v1 3.3.45.0", pin, drawer, takeOver, false);
        f.updateSessionInfo(s);
        return s;
    }

    @Test
    public void detectsTheServerTypeAndLogsInByPin() throws Exception {
        // Both server types go through the same steps on the same factory code; each gets a fresh
        // server, and both stay in servers until stopServers.
        for (String type : new String[]{PosServer.FUTUREPOS, PosServer.WINSALE}) {
            ServicesFactoryDelegate f = device(start(type), "tablet-1");
            LoginService login = f.get(LoginService.class);
            boolean winsale = type.equals(PosServer.WINSALE);
            // The factory picks the login service class from the type the server reports, so the
            // class tells which type was detected.
            assertEquals(winsale ? WinsaleLoginService.class : FuturePosLoginService.class, login.getClass());
            // The version check also carries the logo file name from the server's data.
            assertEquals("logo.png", login.isNewAppVersionAvailable("3.3.45.0").getLogoName());

            // PIN 1111 needs no drawer, so it logs in directly; the session then carries the
            // user's name, locale and root area.
            Session s = login(f, "1111", null, false);
            assertEquals(Status.LOGIN_SUCCESS, s.status());
            assertEquals(winsale ? Session.ServerId.Winsale : Session.ServerId.FuturePOS, s.serverId());
            assertEquals("Anna de Vries", s.fullName());
            assertEquals(new Locale("nl", "NL"), s.locale());
            // toUuid turns the data file's numeric id into the UUID the client uses; 100 is the
            // root area.
            assertEquals(ServicesUtils.toUuid(100), s.rootAreaId());
            // Logs out before the loop moves on, so each type ends with no open session.
            f.get(LoginService.class).logout();
        }
    }

    @Test
    public void aWrongPinBringsTheServersMessage() throws Exception {
        ServicesFactoryDelegate f = device(start(PosServer.FUTUREPOS), "tablet-1");
        try {
            // A PIN that is not in the data file is refused with a ServiceLayerException; reaching
            // fail means the login went through.
            login(f, "4321", null, false);
            fail("logged in with a wrong PIN");
        } catch (ServiceLayerException e) {
            // The server's text comes through unchanged, at WARNING level.
            assertEquals(ErrorStatus.WARNING, e.errorInfo().errorStatus());
            assertEquals("Unknown PIN code", e.errorInfo().message());
        }
    }

    @Test
    public void aSessionOpenElsewhereIsTakenOverWithItsOpenOrder() throws Exception {
        PosServer server = start(PosServer.FUTUREPOS);
        ServicesFactoryDelegate first = device(server, "tablet-1");
        ServicesFactoryDelegate second = device(server, "tablet-2");
        login(first, "2222", null, false);
        // Opens an order on table 112 for two persons, so the session has an open order for the
        // second device to take over.
        OrderData order = first.get(OrderService.class).createNewOrder(ServicesUtils.toUuid(112), 2);

        // Without take-over, the second device is told the user is already logged in elsewhere and
        // gets no session.
        assertEquals(Status.ALREADY_LOGGED_IN, login(second, "2222", null, false).status());
        // With take-over, the session moves to the second device together with its open order and
        // the order's area.
        Session s = login(second, "2222", null, true);
        assertEquals(Status.SESSION_ACTIVE, s.status());
        assertEquals(order.id(), s.activeOrderId());
        assertEquals(ServicesUtils.toUuid(112), s.activeAreaId());
        try {
            // The first device no longer holds the session, so its next order call fails at ERROR
            // level.
            first.get(OrderService.class).openOrder(order.id(), ServicesUtils.toUuid(112), false);
            fail("the first device still has the session");
        } catch (ServiceLayerException e) {
            assertEquals(ErrorStatus.ERROR, e.errorInfo().errorStatus());
        }
    }

    @Test
    public void aDrawerIsChosenWhenTheUserNeedsOne() throws Exception {
        PosServer server = start(PosServer.FUTUREPOS);
        ServicesFactoryDelegate f = device(server, "tablet-1");
        // Logging in without a drawer is answered with DRAWER_NEEDED; the drawers are then listed
        // for the same PIN, and login is repeated with a chosen drawer id.
        assertEquals(Status.DRAWER_NEEDED, login(f, "3333", null, false).status());
        List<Drawer> drawers = f.get(LoginService.class).getDrawersList("3333", false);
        assertEquals(2, drawers.size());
        Session s = login(f, "3333", drawers.get(0).id(), false);
        assertEquals(Status.LOGIN_SUCCESS, s.status());
        // A login bound to a drawer puts the session in POS mode.
        assertTrue(s.isPosMode());

        // Another cashier may not take the same drawer.
        ServicesFactoryDelegate other = device(server, "tablet-2");
        // The second cashier is refused the first drawer with DRAWER_IN_USE and logs in with the
        // second one.
        assertEquals(Status.DRAWER_IN_USE, login(other, "4444", drawers.get(0).id(), false).status());
        assertEquals(Status.LOGIN_SUCCESS, login(other, "4444", drawers.get(1).id(), false).status());
    }

    @Test
    public void aManagerCodeGrantsOnlyTheRightsItsUserHas() throws Exception {
        ServicesFactoryDelegate f = device(start(PosServer.FUTUREPOS), "tablet-1");
        Session s = login(f, "2222", null, false);
        // This user's own rights only ask for a code for a free discount; the code decides whether
        // it is allowed.
        assertEquals(Session.PermissionValue.ASK_CODE, s.permission(Session.Permission.GIVE_FREE_DISCOUNT));
        LoginService login = f.get(LoginService.class);
        // A code is accepted only when its own user has the right: 9999 has it, while the asking
        // user's own PIN 2222 does not.
        assertTrue(login.checkPermissionByCode(Session.Permission.GIVE_FREE_DISCOUNT, "9999"));
        assertFalse(login.checkPermissionByCode(Session.Permission.GIVE_FREE_DISCOUNT, "2222"));
    }

    @Test
    public void theMainScreenReadsTheAreaTreeTablePlanAndMenu() throws Exception {
        ServicesFactoryDelegate f = device(start(PosServer.FUTUREPOS), "tablet-1");
        Session s = login(f, "1111", null, false);
        AreaService areas = f.get(AreaService.class);
        // Searches for table 113 beneath the session's root area; the table carries the id of the
        // menu it uses.
        AreaItem table = areas.findArea(ServicesUtils.toUuid(113), s.rootAreaId());
        assertEquals("3", table.title());
        assertEquals(ServicesUtils.toUuid(1000), table.menuId());

        // Asking with subplans returns the room's four tables and the four shapes of its table
        // map.
        AreaData room = areas.getArea(ServicesUtils.toUuid(110), AreaService.AREA_MODE_WITH_SUBPLANS);
        assertEquals(4, room.items().size());
        assertTrue(room.hasTableMap());
        assertEquals(4, room.drawables().size());

        // The menu of the table's area, taken through its menuId; the first category's first
        // product is the one checked.
        MenuData menu = f.get(MenuService.class).getMenuTree(table.menuId(), false, true, false);
        assertEquals(3, menu.menu.children().size());
        MenuItem cola = menu.menu.children().get(0).children().get(0).getData();
        assertEquals("Cola", cola.title());
        // "2,80" under the session locale nl_NL
        assertEquals(2.80, cola.price().toDouble(), 0.001);
    }

    @Test
    public void theEventStreamBringsMessagesAndTheLogoutOfATakenOverSession() throws Exception {
        PosServer server = start(PosServer.WINSALE);
        ServicesFactoryDelegate first = device(server, "tablet-1");
        login(first, "2222", null, false);
        // The listener runs on OkHttp's event-source thread, so events reach the test thread
        // through this blocking queue and are read in arrival order.
        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        Request request = new Request.Builder()
                .url("http://127.0.0.1:" + server.port() + "/booq/SSEServlet?uid=tablet-1").build();
        // Opens the stream for tablet-1 directly with OkHttp, so the test sees the raw events sent
        // to that device.
        EventSource stream = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {
            @Override
            public void onEvent(EventSource source, String id, String type, String data) {
                try {
                    events.add(new JSONObject(data));
                } catch (JSONException e) {
                    // Data that is not JSON is turned into an unchecked exception, as onEvent
                    // cannot throw JSONException.
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            // poll returns null when nothing arrives in time, and the following getString then
            // fails the test.
            JSONObject heartbeat = events.poll(10, TimeUnit.SECONDS);
            assertEquals("HEARTBEAT", heartbeat.getString("action"));
            // The first event is a heartbeat carrying the interval value 30.
            assertEquals(30, heartbeat.getInt("heartbeat"));
            // the messages wait for the first area screen
            client.newCall(new Request.Builder()
                    .url("http://127.0.0.1:" + server.port() + "/booq/pm?a=1&uid=tablet-1").build()).execute().close();

            // Fetched after the session is stored, so its calls run in the logged-in session.
            ServerEventService service = first.get(ServerEventService.class);
            JSONObject message = events.poll(5, TimeUnit.SECONDS);
            assertEquals("SERVER_MESSAGE", message.getString("action"));
            // The event carries only an operation id; the message itself is then fetched through
            // the service with that id turned into a UUID.
            IncomingPopupMessage popup = service.getIncomingPopupMessage(
                    ServicesUtils.toUuid(message.getLong("operation_id")));
            assertEquals(IncomingPopupMessage.POPUP, popup.type);
            assertEquals("Table 4 is reserved from 19:30", popup.text);

            JSONObject notify = events.poll(5, TimeUnit.SECONDS);
            assertEquals("NOTIFY", notify.getString("action"));
            // Notifications are fetched the same way, by the operation id of the NOTIFY event.
            List<ServerNotification> notes = service.getNotifications(
                    ServicesUtils.toUuid(notify.getLong("operation_id")));
            assertEquals("The fish of the day is sold out", notes.get(0).text);

            // Checking the connection makes the server send an SSE_PING on the open stream.
            service.checkSSEConnection();
            assertEquals("SSE_PING", events.poll(5, TimeUnit.SECONDS).getString("action"));

            // A second device taking over the same user sends LOGOUT on the first device's stream.
            login(device(server, "tablet-2"), "2222", null, true);
            assertEquals("LOGOUT", events.poll(5, TimeUnit.SECONDS).getString("action"));
        } finally {
            // Cancelled in finally, so the stream is closed even when an assertion fails.
            stream.cancel();
        }
    }
}
