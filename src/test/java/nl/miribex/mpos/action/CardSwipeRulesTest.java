/*
 * Feeds raw magnetic-reader bytes straight into the Bluetooth reader feature and checks the
 * CardSwipeEvents it posts on the bus. The private receive listener is pulled out by reflection,
 * so the test plays the reader's side without a paired device. A complete swipe must give one OK
 * event with both tracks stripped of their start and end sentinels; a swipe cut short must stay
 * silent until the 1 s timeout and then give an error event.
 */
package nl.miribex.mpos.action;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.evlalio.bluetooth.OnReceiveListener;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.eventbus.CardSwipeEvent;

import static nl.miribex.mpos.Start.idleFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules a card swipe rests on: the IDTech reader's data parsed into its tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CardSwipeRulesTest {

    /**
     * Collects every CardSwipeEvent posted on the bus, in arrival order, so the test can count
     * them and read each one's status and tracks.
     */
    public static class Swipes {
        final List<CardSwipeEvent> got = new ArrayList<>();

        @Subscribe
        public void onSwipe(CardSwipeEvent ev) {
            got.add(ev);
        }
    }

    // Whole data gives both tracks; a part that stays incomplete for 1 s is a failed swipe.
    @Test
    public void readerDataParsedIntoTracks() throws Exception {
        // Turns on the shadow Bluetooth adapter before the reader feature is started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Feature any = new HM516MagReaderFeature();
        Swipes swipes = new Swipes();
        any.mEventBus.register(swipes);
        // startFeature returns the running BTMagReaderFeature instance, whose private field is
        // read next.
        BTMagReaderFeature reader = any.mActionFactory.startFeature(BTMagReaderFeature.class);
        // Reflection reaches the private listener, so bytes can be pushed in as if the reader had
        // sent them.
        Field f = BTMagReaderFeature.class.getDeclaredField("mIDTechHelperListener");
        f.setAccessible(true);
        OnReceiveListener listener = (OnReceiveListener) f.get(reader);

        // Track 1 sits between % and ?, a carriage return separates it from track 2, which sits
        // between ; and ?; the asserts below expect the sentinels removed.
        listener.onReceivedData(0x13, "%B7001^JANSEN/B^2512?\r;7001=2512?".getBytes(StandardCharsets.US_ASCII));
        idleFor(100);
        assertEquals(1, swipes.got.size());
        assertEquals(CardSwipeEvent.STATUS_OK, swipes.got.get(0).getStatus());
        assertEquals("B7001^JANSEN/B^2512", swipes.got.get(0).getCardTrack1());
        assertEquals("7001=2512", swipes.got.get(0).getCardTrack2());

        // Track 2 has its start sentinel but no closing ?, so the parser has to wait for more
        // data.
        listener.onReceivedData(0x13, ";7001=25".getBytes(StandardCharsets.US_ASCII));
        // At 900 ms the part is still within its 1 s window, so no second event is expected yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(1, swipes.got.size());
        // Another 200 ms brings the total to 1100 ms, past the 1 s limit, so the unfinished swipe
        // is reported as a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, swipes.got.size());
        assertEquals(CardSwipeEvent.STATUS_ERROR, swipes.got.get(1).getStatus());
    }
}
