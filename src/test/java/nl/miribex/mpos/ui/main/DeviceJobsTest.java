package nl.miribex.mpos.ui.main;

import nl.miribex.mpos.Start;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import com.evlalio.bluetooth.IDTechReader;
import com.zalteto.epos.services.data.OrderItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import device.sdk.MsrManager;
import device.sdk.ScanManager;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.BTMagReaderFeature;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.menu.MenuFragment;
import nl.miribex.mpos.ui.winsale.ClientInfoDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import server.PosServer;
import woyou.aidlservice.jiuiv5.SunmiPrinter;

import static nl.miribex.mpos.Start.settings;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.ui.main.MainJobsTest.loginToMain;
import static nl.miribex.mpos.ui.main.MainJobsTest.navClick;
import static nl.miribex.mpos.ui.main.MainJobsTest.snackbarText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server events and devices on the main screen, against the server replacement: the
 * device stand-ins are handed a print job, a swipe or a scan, and the app carries it through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceJobsTest {

    private PosServer server;

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
    }

    /** A Winsale client dialog opened by the card or code sent (loyalty card 7001). */
    private static boolean clientInfoShown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClientInfoDialog) {
                return true;
            }
        }
        return false;
    }

    // The server's popup shows; its notification sets the messages count and the list.
    @Test
    public void serverMessagesAndNotifications() throws Exception {
        server = startServer(PosServer.WINSALE);
        MainActivity main = loginToMain("2222");
        assertTrue(waitFor(() -> snackbarText(main).contains("Table 4 is reserved from 19:30"), 20_000));
        TextView count = main.findViewById(R.id.tv_messages_count);
        assertTrue(waitFor(() -> "1".equals(count.getText().toString()), 10_000));
        navClick(main, R.id.menu_app_messages);
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("NotificationsDialog") instanceof NotificationsDialog, 5_000));
    }

    /** A T1mini whose Sunmi printer service binds, with the printer switched on in the settings. */
    private static SunmiPrinter t1mini() {
        ShadowBuild.setModel("T1mini-G");
        return Start.sunmiPrinter();
    }

    // A report printed from the drawer comes back from the server as a PRINT event, printed
    // with the logo on the Sunmi printer; the T1mini's customer display greets on the area screen.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void serverReceiptOnSunmiPrinter() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        SunmiPrinter printer = t1mini();
        MainActivity main = loginToMain("1111");
        assertTrue(waitFor(() -> main.getString(R.string.sunmi_t1_default_display).equals(printer.display()[0]), 5_000));

        navClick(main, R.id.menu_app_print_report);
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DlgSelReport") != null, 10_000));
        ListView list = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DlgSelReport")).getDialog().findViewById(R.id.items_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(waitFor(() -> printer.printedText().contains("X report (shift)\nAnna de Vries"), 10_000));
        assertEquals(1, printer.printedBitmaps());
    }

    // On the T1mini, the customer display shows the line just ordered, then the order's total.
    @Test
    public void customerDisplayDuringOrder() throws Exception {
        server = startServer(PosServer.FUTUREPOS);
        SunmiPrinter printer = t1mini();
        MainActivity main = loginToMain("1111");
        MainJobsTest.openTable(main, "22");
        assertTrue(waitFor(() -> shownText(main.getWindow().getDecorView(), "Cola") != null, 10_000));
        View cola = shownText(main.getWindow().getDecorView(), "Cola");
        while (!cola.isClickable()) {
            cola = (View) cola.getParent();
        }
        cola.performClick();
        // the row's title and amount (its first and last columns), then the total
        assertTrue(waitFor(() -> ((MenuFragment) MainJobsTest.screen(main)).getWorkspace().order().data().items().size() == 1, 10_000));
        OrderItem row = ((MenuFragment) MainJobsTest.screen(main)).getWorkspace().order().data().items().get(0);
        assertTrue(waitFor(() -> Arrays.equals(new String[]{row.column1(), row.column4()}, printer.display()), 5_000));
        String total = ((TextView) main.findViewById(R.id.menu_total_text)).getText().toString();
        assertTrue(waitFor(() -> Arrays.equals(new String[]{main.getString(R.string.sunmi_t1_total), total}, printer.display()), 10_000));
    }

    /** The shown text view holding the text. */
    private static View shownText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = shownText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    // The Bluetooth IDTech reader is connected and set up (the reset to defaults in five
    // steps, its first refused once (NAK) and sent again, then the track setting, each
    // acknowledged); a card swiped on it reaches the Winsale server (its client dialog).
    @Test
    public void cardSwipeOnBluetoothReader() throws Exception {
        server = startServer(PosServer.WINSALE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        settings().setBoolean(Settings.Meta.LOYALTY_BT_ENABLED, true);
        settings().setString(Settings.Meta.LOYALTY_BT_DEVICE_ADDR, "00:11:22:33:44:55");
        MainActivity main = loginToMain("1111");
        BTMagReaderFeature reader = ((ActionFactory) ReflectionHelpers.getField(main.mPresenter, "actionFactory"))
                .getFeature(BTMagReaderFeature.class);
        Object helper = ReflectionHelpers.getField(reader, "mIDTechHelper");
        assertTrue(waitFor(() -> ReflectionHelpers.getField(helper, "mBluetoothSocket") != null, 5_000));
        ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) ReflectionHelpers.getField(helper, "mBluetoothSocket"));

        assertArrayEquals(IDTechReader.CHANGE_TO_DEFAULT_CMD1, readerCommand(socket.getOutputStreamSink()));
        socket.getInputStreamFeeder().write(0x15);
        byte[][] reset = {IDTechReader.CHANGE_TO_DEFAULT_CMD1, IDTechReader.CHANGE_TO_DEFAULT_CMD2,
                IDTechReader.CHANGE_TO_DEFAULT_CMD3, IDTechReader.CHANGE_TO_DEFAULT_CMD4, IDTechReader.CHANGE_TO_DEFAULT_CMD5};
        for (byte[] cmd : reset) {
            assertArrayEquals(cmd, readerCommand(socket.getOutputStreamSink()));
            socket.getInputStreamFeeder().write(0x06);
        }
        byte[] track = readerCommand(socket.getOutputStreamSink());
        assertEquals(0x13, track[2]);
        assertEquals('8', track[4]);
        socket.getInputStreamFeeder().write(0x06);
        assertTrue(waitFor(() -> reader.produceBTMagStateEvent().isReaderConnected(), 5_000));

        socket.getInputStreamFeeder().write("%B7001^JANSEN BOUW^2512?\r;7001?\r".getBytes(StandardCharsets.US_ASCII));
        assertTrue(waitFor(() -> clientInfoShown(main), 10_000));
    }

    /** One command frame the app wrote to the reader: up to ETX and the check byte after it. */
    private static byte[] readerCommand(PipedInputStream sink) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (frame.size() < 2 || frame.toByteArray()[frame.size() - 2] != 0x03) {
            assertTrue(waitFor(() -> {
                try {
                    return sink.available() > 0;
                } catch (IOException e) {
                    return false;
                }
            }, 5_000));
            frame.write(sink.read());
        }
        return frame.toByteArray();
    }

    // A card swiped on the PM80's reader reaches the Winsale server (its client dialog).
    @Test
    public void cardSwipeOnPm80Reader() throws Exception {
        server = startServer(PosServer.WINSALE);
        ShadowBuild.setModel("PM80");
        settings().setBoolean(Settings.Meta.PM80_MAGNETIC_READER_ENABLED, true);
        MainActivity main = loginToMain("1111");
        assertTrue(waitFor(() -> MsrManager.swipe("B7001^JANSEN BOUW^2512", "7001", ""), 5_000));
        assertTrue(waitFor(() -> clientInfoShown(main), 10_000));
    }

    // A card swiped on the HM516's reader arrives encrypted in its broadcast.
    @Test
    public void cardSwipeOnHm516Reader() throws Exception {
        server = startServer(PosServer.WINSALE);
        settings().setBoolean(Settings.Meta.HM516_MAGNETIC_READER_ENABLED, true);
        MainActivity main = loginToMain("1111");
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("hsprekey1051".getBytes(StandardCharsets.UTF_8))));
        main.sendBroadcast(new Intent("com.hs.pos.android.msr.ACTION_MSR_FEEDBACK")
                .putExtra("EncryptKeyTail", "1051")
                .putExtra("EncryptedTrack1", hex(des.doFinal("B7001^JANSEN BOUW^2512".getBytes(StandardCharsets.UTF_8))))
                .putExtra("EncryptedTrack2", hex(des.doFinal("7001".getBytes(StandardCharsets.UTF_8)))));
        assertTrue(waitFor(() -> clientInfoShown(main), 10_000));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    // Codes from a keyboard-wedge scanner and from the PM80's scanner reach the Winsale server.
    @Test
    public void barcodeScans() throws Exception {
        server = startServer(PosServer.WINSALE);
        ShadowBuild.setModel("PM80");
        settings().setBoolean(Settings.Meta.PM80_BARCODE_SCANNER_ENABLED, true);
        MainActivity main = loginToMain("1111");
        for (int key : new int[]{KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            main.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertTrue(waitFor(() -> clientInfoShown(main), 10_000));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClientInfoDialog) {
                ((ClientInfoDialog) f).dismiss();
            }
        }
        assertTrue(waitFor(() -> !clientInfoShown(main), 5_000));

        ScanManager.scan(main, "EAN13", "7001");
        assertTrue(waitFor(() -> clientInfoShown(main), 10_000));
    }
}
