/*
 * Logs in against a local PosServer and checks that the app's SSEController can restart its event
 * stream. The app's settings and the controller are taken from private fields by reflection, so
 * the test uses the same instances the app runs with. Server-side event actions are recorded as
 * they arrive. The stream must open with a HEARTBEAT, and reconnect() must then report TRUE.
 */
package nl.miribex.mpos.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.Start;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.data.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.PosServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SSEControllerTest {
    private PosServer server;

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
    }

    /**
     * Looks only at fields declared on the owner's own runtime class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Waits up to 200 passes of 50 ms, about 10 s, idling the main looper each time. It returns
     * silently on timeout, so the assertion that follows is what reports a failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The EFT dialog's connection check: a restart of the stream gets a HEARTBEAT within 1 s. */
    @Test
    public void reconnectOpensANewStream() throws Exception {
        server = new PosServer(0, PosServer.FUTUREPOS, new File("stubs/server/data.json")).start();
        // The application's settings are changed in place, so the log-in and the controller below
        // use the local server.
        Settings settings = (Settings) field(RuntimeEnvironment.getApplication(), "mSettings");
        settings.setString(Settings.Meta.SERVER_HOST, "127.0.0.1");
        settings.setString(Settings.Meta.SERVER_PORT, String.valueOf(server.port()));
        SSEController sse = (SSEController) field(
                field(RuntimeEnvironment.getApplication(), "mEventsController"), "sseController");
        // A concurrent list, since stream callbacks can add while the test thread reads.
        List<String> actions = new CopyOnWriteArrayList<>();
        sse.getServerSideEvents().subscribe(e -> actions.add(e.action()));

        // the log-in starts the stream, which opens with a HEARTBEAT
        new LoginAction().login("1111", null, false, false).execAsync();
        idleUntil(() -> actions.contains("HEARTBEAT"));
        // The first action received must be HEARTBEAT, which the stream sends on opening.
        assertEquals("HEARTBEAT", actions.get(0));

        // Stays null until reconnect() emits, so the wait can tell "no answer yet" apart from
        // FALSE.
        AtomicReference<Boolean> reconnected = new AtomicReference<>();
        sse.reconnect().subscribe(reconnected::set);
        idleUntil(() -> reconnected.get() != null);
        assertEquals(Boolean.TRUE, reconnected.get());
    }
}
