/*
 * Runs LoginActivity end to end under Robolectric against a PosServer started for each test. It
 * covers the PIN, NFC, camera, drawer, take-over, auto-logon and settings paths, checking which
 * screen comes next. The Start helpers launch screens, type PINs, poll conditions with timeouts
 * and capture the next started activity. A test changes stored options through the Settings handle
 * from setUp before calling startLogin. Dialogs are found through Robolectric's latest-dialog
 * record, and the server is also called directly over HTTP to set up state another terminal would
 * create.
 */
package nl.miribex.mpos.ui.login;

import nl.miribex.mpos.Start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.scan.CameraScanActivity;
import nl.miribex.mpos.ui.settings.SettingsActivity;
import server.PosServer;

import static nl.miribex.mpos.Start.enterPin;
import static nl.miribex.mpos.Start.startLogin;
import static nl.miribex.mpos.Start.isShown;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.settings;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.track;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log-in screen's jobs, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginJobsTest {

    private PosServer server;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        // The server's port is read later to build the direct HTTP calls.
        server = startServer(PosServer.FUTUREPOS);
        settings = settings();
    }

    @After
    public void tearDown() {
        // @After runs after a failing test too, so the next test always gets a fresh server and no
        // activities left over.
        Start.finishAll();
        server.stop();
    }

    /**
     * Matches MainActivity by class name and checks its StartupCode extra. A missing extra reads
     * as 0, so it fails any check for 1 or 2.
     */
    private static void assertMainScreen(Intent next, int startupCode) {
        assertNotNull("a next screen is started", next);
        assertEquals("nl.miribex.mpos.ui.main.MainActivity", next.getComponent().getClassName());
        assertEquals(startupCode, next.getIntExtra("StartupCode", 0));
    }

    /**
     * The latest dialog may be the support AlertDialog or the framework one. Both have getButton
     * but are unrelated classes, hence the two casts.
     */
    private static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
    }

    /**
     * False both when no dialog has been shown yet and when the latest one has been dismissed.
     */
    private static boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    // The start checks the app and server versions and shows the server's version and licence.
    @Test
    public void startShowsServerVersion() throws Exception {
        Activity login = startLogin();
        TextView version = login.findViewById(R.id.server_version);
        // The label becomes visible only once the start check has finished, so the test polls for
        // up to 10 s.
        assertTrue(waitFor(() -> version.getVisibility() == View.VISIBLE, 10_000));
        // The label must match the version stored in settings, and the next check rules out both
        // being empty.
        assertEquals(settings.getString(Settings.Meta.SERVER_VERSION), version.getText().toString());
        assertTrue(version.getText().length() > 0);
    }

    // A wrong PIN shows the server's message; the right one logs in and starts the main screen.
    @Test
    public void loginWithPin() throws Exception {
        Activity login = startLogin();
        enterPin(login, "1234");
        // 1234 is refused, so the server's "Unknown PIN" message is expected in the snackbar.
        assertTrue(waitFor(() -> snackbarText(login).contains("Unknown PIN"), 10_000));

        enterPin(login, "2222");
        assertMainScreen(waitForNextActivity(login, 10_000), 1);
        assertTrue(login.isFinishing());
    }

    /**
     * Returns an empty string when no snackbar is on screen, so waitFor keeps polling instead of
     * failing on null.
     */
    private static String snackbarText(Activity a) {
        TextView t = a.findViewById(android.support.design.R.id.snackbar_text);
        return t != null ? t.getText().toString() : "";
    }

    // An NFC badge held to the device logs in with its id (bytes reversed, as hex).
    @Test
    public void loginWithNfcBadge() throws Exception {
        // NFC hardware and the NFC system feature are both switched on before the activity is
        // built below.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Built with buildActivity rather than startLogin, so the test holds the controller needed
        // to deliver the tag as a new intent.
        ActivityController<LoginActivity> controller = track(Robolectric.buildActivity(LoginActivity.class, launch)).setup();
        assertTrue(waitFor(() -> isShown(controller.get(), R.id.login_pin_calculator), 10_000));
        // Tag id bytes 0x22, 0x22, reversed and written as hex, give "2222", the PIN that logs in
        // the other tests.
        Tag badge = Tag.createMockTag(new byte[]{0x22, 0x22}, new int[0], new Bundle[0], 0L);
        // The dispatch goes to the resumed activity as a new intent: pause, new intent, resume.
        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, badge)).resume();
        assertMainScreen(waitForNextActivity(controller.get(), 10_000), 1);
    }

    // The camera button opens the scanner; the code it reads logs in.
    @Test
    public void loginWithCameraCode() throws Exception {
        // Enabled before startLogin, so the camera button is shown on the screen it starts.
        settings.setBoolean(Settings.Meta.CAMERA_ENABLED, true);
        Activity login = startLogin();
        assertTrue(isShown(login, R.id.camera_button));
        login.findViewById(R.id.camera_button).performClick();
        // The click only starts the scanner. The test launches it itself from the captured intent.
        Intent scanIntent = waitForNextActivity(login, 5_000);
        assertEquals(CameraScanActivity.class.getName(), scanIntent.getComponent().getClassName());

        // The camera permission is granted before launch, so the scanner can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scan = launch(scanIntent);
        // Reflection reaches the scanner's private Camera, so a preview frame can be pushed in
        // through the camera's shadow.
        Field f = CameraScanActivity.class.getDeclaredField("mCodeScanner");
        f.setAccessible(true);
        Object scanner = f.get(scan);
        Field c = scanner.getClass().getDeclaredField("camera");
        c.setAccessible(true);
        Camera camera = (Camera) c.get(scanner);
        // The frame is sized to the camera's own preview size, so it matches the buffer the
        // scanner expects.
        shadowOf(camera).invokePreviewCallback(qrFrame("2222", camera.getParameters().getPreviewSize()));
        // The result of waitFor is not used here; the next assertion checks whether the scanner
        // finished.
        waitFor(scan::isFinishing, 2_000);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("2222", result.getStringExtra(CameraScanActivity.TAG_EXTRA_SCAN_CODE));

        // Delivers the scan result to the login screen with the original request intent, as the
        // system does once the scanner finishes.
        shadowOf(login).receiveResult(scanIntent, Activity.RESULT_OK, result);
        assertMainScreen(waitForNextActivity(login, 10_000), 1);
    }

    /** A camera preview frame (NV21) that shows the text as a QR code. */
    private static byte[] qrFrame(String text, Camera.Size size) throws Exception {
        // The QR matrix is encoded at the preview's full size, so each pixel maps to one matrix
        // cell.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 needs width*height luma bytes plus half as many for interleaved chroma. At 640x480
        // that is 307200 plus 153600, which is 460800. The chroma part stays 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written, row by row at y*width+x: dark cells become 0 and
                // light cells 255.
                frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    // A user with a cash drawer chooses one, then logs in with it; a drawer in use elsewhere
    // (4444 took the Bar drawer on another terminal) is refused, and the next PIN asks again.
    @Test
    public void chooseDrawer() throws Exception {
        // Before this terminal starts, user 4444 logs in as another device (that uid) with drawer
        // 501, which this test expects to be the Bar drawer, by calling the pa endpoint directly.
        URL bar = new URL("http://127.0.0.1:" + server.port() + PosServer.BASE
                + "pa?uid=00000000-0000-0004-0000-000000000004&a=3&p=4444&drid=501");
        // A 200 response confirms the server took the drawer for the other device.
        assertEquals(200, ((HttpURLConnection) bar.openConnection()).getResponseCode());
        Activity login = startLogin();
        enterPin(login, "3333");
        // Polls until the drawer dialog is up and its list is filled. drawerList is called again
        // on each pass because the dialog may not exist yet.
        assertTrue(waitFor(() -> dialogShowing() && drawerList() != null && drawerList().getCount() > 0, 10_000));
        ListView first = drawerList();
        assertEquals("Bar drawer", first.getItemAtPosition(0).toString());
        // Item 0 is the Bar drawer, already taken, so confirming it should bring the in-use toast
        // instead of the main screen.
        first.performItemClick(first.getChildAt(0), 0, first.getItemIdAtPosition(0));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> login.getString(R.string.msg_drawer_in_use).equals(ShadowToast.getTextOfLatestToast()), 10_000));

        enterPin(login, "3333");
        // drawerList() != first makes sure this is the new dialog opened by the second PIN, not
        // the one from before.
        assertTrue(waitFor(() -> dialogShowing() && drawerList() != null && drawerList() != first
                && drawerList().getCount() > 0, 10_000));
        ListView list = drawerList();
        // Index 1 is the Terrace drawer, which is free, so confirming it continues to the main
        // screen.
        assertEquals("Terrace drawer", list.getItemAtPosition(1).toString());
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertMainScreen(waitForNextActivity(login, 10_000), 1);
    }

    private static ListView drawerList() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null while no dialog exists; a dialog without R.id.drawer_list also yields null.
        return d != null ? d.findViewById(R.id.drawer_list) : null;
    }

    // A session open on another terminal is taken over after a confirmation.
    @Test
    public void takeOverSession() throws Exception {
        Activity first = startLogin();
        enterPin(first, "2222");
        assertMainScreen(waitForNextActivity(first, 10_000), 1);

        // A different stored device UUID makes the second login come from another terminal while
        // the first session is still open.
        settings.setString(Settings.Meta.DEVICE_UUID, "00000000-0000-0002-0000-000000000002");
        Activity login = startLogin();
        enterPin(login, "2222");
        // The take-over confirmation is expected as a dialog, and the positive button accepts it.
        assertTrue(waitFor(LoginJobsTest::dialogShowing, 10_000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertMainScreen(waitForNextActivity(login, 10_000), 1);
    }

    // With auto logon on, the start asks and logs in with the stored code, once.
    @Test
    public void autoLogon() throws Exception {
        // Both settings are written before startLogin reads them.
        settings.setBoolean(Settings.Meta.AUTO_LOGIN_ENABLED, true);
        settings.setString(Settings.Meta.AUTO_LOGIN_CODE, "1111");
        Activity login = startLogin();
        assertTrue(waitFor(LoginJobsTest::dialogShowing, 10_000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertMainScreen(waitForNextActivity(login, 10_000), 1);
        // The stored code is cleared after use, so the next start does not log in again by itself.
        assertEquals("", settings.getString(Settings.Meta.AUTO_LOGIN_CODE));
    }

    // A login while an order is open on the session resumes it (StartupCode 2).
    @Test
    public void resumeActiveSession() throws Exception {
        Activity first = startLogin();
        enterPin(first, "2222");
        assertMainScreen(waitForNextActivity(first, 10_000), 1);
        // The main screen opens an order on table 1 (pm a=30), as the order screen does.
        URL open = new URL("http://127.0.0.1:" + server.port() + PosServer.BASE + "pm?uid="
                + settings.getString(Settings.Meta.DEVICE_UUID) + "&a=30&f=111");
        // The order is opened with this device's UUID, so the next login finds an active order on
        // the session.
        assertEquals(200, ((HttpURLConnection) open.openConnection()).getResponseCode());

        Activity login = startLogin();
        enterPin(login, "2222");
        // StartupCode 2 rather than 1 marks a login that resumes an open order.
        assertMainScreen(waitForNextActivity(login, 10_000), 2);
    }

    // The settings key opens the settings screen in place of the log-in screen.
    @Test
    public void openSettings() throws Exception {
        Activity login = startLogin();
        login.findViewById(R.id.settings_button).performClick();
        Intent next = waitForNextActivity(login, 5_000);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The settings screen gets the login screen's class name as its caller, and the login
        // screen finishes.
        assertEquals(LoginActivity.class.getName(), next.getStringExtra(SettingsActivity.TAG_CALLER_ACTIVITY));
        assertTrue(login.isFinishing());
    }
}
