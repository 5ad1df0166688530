/*
 * Checks that the HM516 reader feature turns an encrypted swipe broadcast into a plain
 * CardSwipeEvent. The test encrypts both tracks itself, puts them and a key tail into the
 * broadcast intent, sends it, and runs the main looper so the feature's receiver handles it and
 * posts to the bus. The test class itself subscribes and records what arrives.
 */
package nl.miribex.mpos.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import nl.miribex.mpos.eventbus.CardSwipeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HM516MagReaderFeatureTest {
    /**
     * Events received by onCardSwipe once the test registers itself on the feature's bus.
     */
    private final List<CardSwipeEvent> swipes = new ArrayList<>();

    @Subscribe
    public void onCardSwipe(CardSwipeEvent event) {
        swipes.add(event);
    }

    /**
     * Encrypts a track the way the broadcast carries it: DES in ECB mode with PKCS5 padding,
     * returned as uppercase hex, two digits per byte. DESKeySpec uses only the first 8 bytes of
     * the key string. Example: the 34-character track 1 pads to 40 bytes, giving 80 hex digits;
     * the 24-character track 2 gets a full extra block, giving 32 bytes and 64 digits.
     */
    private static String encrypt(String key, String track) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(track.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void encryptedSwipeIsDecryptedIntoACardSwipeEvent() throws Exception {
        // Any feature instance gives access to the action factory; the started HM516 feature
        // supplies the bus the test listens on.
        ActionFactory actionFactory = new HM516MagReaderFeature().mActionFactory;
        actionFactory.startFeature(HM516MagReaderFeature.class).mEventBus.register(this);

        Intent intent = new Intent("com.hs.pos.android.msr.ACTION_MSR_FEEDBACK");
        // The last four characters of the key used to encrypt both tracks below equal this tail.
        intent.putExtra("EncryptKeyTail", "1051");
        intent.putExtra("EncryptedTrack1", encrypt("hsprekey1051", "B4000123456789012^DOE/JOHN^2512101"));
        intent.putExtra("EncryptedTrack2", encrypt("hsprekey1051", "4000123456789012=2512101"));
        // The broadcast is only delivered once the main looper runs, which is why idle() follows.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, swipes.size());
        assertEquals(CardSwipeEvent.STATUS_OK, swipes.get(0).getStatus());
        assertEquals("B4000123456789012^DOE/JOHN^2512101", swipes.get(0).getCardTrack1());
        assertEquals("4000123456789012=2512101", swipes.get(0).getCardTrack2());
    }
}
