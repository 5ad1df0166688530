/*
 * Drives the login screen's update offers in Robolectric against a PosServer started for each test
 * from an edited copy of the stub data file. serverWith writes that copy with one setting
 * overridden and a small package file beside it, starts the server and hands back the app
 * settings. The tests then wait for the latest dialog with dialogShowing, answer it with
 * clickDialog and check the intent or stored state that follows. tearDown stops the server that
 * serverWith stored, so each test calls serverWith before anything else.
 */
package nl.miribex.mpos.ui.login;

import nl.miribex.mpos.Start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.settings.SettingsActivity;
import server.PosServer;

import static nl.miribex.mpos.Start.startLogin;
import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.settings;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updates of the app and of the server that the server offers at the start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpdateJobsTest {

    /**
     * Set only by serverWith and stopped in tearDown.
     */
    private PosServer server;

    @After
    public void tearDown() {
        Start.finishAll();
        server.stop();
        // The file provider keeps the first test's storage folders; the next test has its own.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Starts the server with the data file's settings changed. */
    private Settings serverWith(String key, String value) throws Exception {
        // Relative to the working directory; every test rewrites the same folder, so runs share
        // these files.
        File dir = new File("target/test-server-data");
        dir.mkdirs();
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        data.getAsJsonObject("settings").addProperty(key, value);
        data.getAsJsonObject("settings").addProperty("apkFile", "update.apk");
        File file = new File(dir, "data.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The four bytes begin a zip archive, which is the format of an APK, and are enough for a
        // file to be served.
        Files.write(new File(dir, "update.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        // The server reads the rewritten copy, not the stub, so the overridden setting is what it
        // offers.
        server = startServer(PosServer.FUTUREPOS, file);
        // Returned so a test can check what the app stored after answering a dialog.
        return settings();
    }

    /**
     * False before any dialog exists and once the latest one is dismissed.
     */
    private static boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /**
     * Takes a DialogInterface.BUTTON_* constant; handles both the support and the framework
     * AlertDialog, and any other dialog type fails the cast.
     */
    private static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
    }

    // A newer app on the server is downloaded after the install hint and handed to the installer.
    @Test
    public void appUpdate() throws Exception {
        serverWith("appVersion", "9.9.9.9");
        // Granted before login so the accepted update downloads at once, unlike the test below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric keeps the public folders apart from the external storage root; a device has them inside.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Activity login = startLogin();
        assertTrue(waitFor(UpdateJobsTest::dialogShowing, 10_000));
        // The positive button accepts the offered app update.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent install = waitForNextActivity(login, 10_000);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The MIME type of an Android package, which the installer needs.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    // Without the storage permission yet, the app asks for it and downloads once it is granted.
    @Test
    public void appUpdateAsksStoragePermission() throws Exception {
        // No storage permission is granted here, so accepting must lead to a permission request.
        serverWith("appVersion", "9.9.9.9");
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Activity login = startLogin();
        assertTrue(waitFor(UpdateJobsTest::dialogShowing, 10_000));
        // An exit of the app would end the test run's VM: it is refused, and fails the test instead.
        System.setSecurityManager(new SecurityManager() {
            // Everything except exit is allowed, so only an exit is caught.
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("app exited"); }
        });
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // The condition never holds, so this just lets 500 ms run while the exit check is in
            // place.
            waitFor(() -> false, 500);
        } finally {
            // Removed in finally, so a thrown exit cannot leave the manager installed for later
            // tests.
            System.setSecurityManager(null);
        }
        assertFalse("the app stays open", login.isFinishing());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(login).clearNextStartedActivities(); // the system's permission screen, if it was started
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stands in for the system's answer; the app continues the download from this callback.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent install = waitForNextActivity(login, 10_000);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    }

    // A server update is postponed at the start, then run from settings opened by a long tap.
    @Test
    public void serverUpdate() throws Exception {
        Settings settings = serverWith("serverUpdate", "5.5.0");
        Activity login = startLogin();
        assertTrue(waitFor(UpdateJobsTest::dialogShowing, 10_000));
        // The negative button postpones the server update.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Gives the app 200 ms to store the flag and the delay checked next.
        waitFor(() -> false, 200);
        assertTrue(settings.getBoolean(Settings.Meta.SERVER_UPDATE_AVAILABLE));
        // The delay is stored as a future time in milliseconds.
        assertTrue(settings.getLong(Settings.Meta.SERVER_UPDATE_DELAY) > System.currentTimeMillis());

        // A long tap, not a plain one, asks for the settings opened on the server update entry.
        login.findViewById(R.id.settings_button).performLongClick();
        Intent next = waitForNextActivity(login, 5_000);
        assertTrue(next.getBooleanExtra(SettingsActivity.TAG_SERVER_UPDATE_SETTINGS, false));
        // The settings screen is launched from the captured intent, as the test does not start it
        // by itself.
        SettingsActivity s = (SettingsActivity) launch(next);
        android.support.v7.preference.PreferenceFragmentCompat f = (android.support.v7.preference.PreferenceFragmentCompat)
                s.getSupportFragmentManager().findFragmentById(R.id.contentSettings);
        android.support.v7.preference.Preference update = f.findPreference(s.getString(R.string.key_update_server));
        assertTrue(update.isVisible());
        update.performClick();
        assertTrue(waitFor(UpdateJobsTest::dialogShowing, 5_000));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The result dialog has to name the version the server offered.
        assertTrue(waitFor(() -> dialogShowing() && messageOf(ShadowDialog.getLatestDialog()).contains("5.5.0"), 10_000));
    }

    private static String messageOf(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t != null ? t.getText().toString() : "";
    }
}
