/*
 * Each test starts a local server, then drives the settings activity and checks the outcome in the
 * shared Settings values, in toasts and dialogs, or in the screen that follows. open() launches
 * the activity with an intent that names the log-in activity as caller and carries a manager flag.
 * Preferences are found in the fragment hosted in the settings container, by their string-resource
 * keys. Because a nested screen replaces that fragment, fragment() and pref() look it up again on
 * every call. storedTypesMatchSettings walks every screen that has a preference XML, changes each
 * value, and then reads every Settings.Meta back.
 */
package nl.miribex.mpos.ui.settings;

import nl.miribex.mpos.Start;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.TwoStatePreference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import nl.miribex.mpos.POSApp;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.AppTheme;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.login.LoginActivity;
import server.PosServer;

import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.settings;
import static nl.miribex.mpos.Start.startServer;
import static nl.miribex.mpos.Start.waitFor;
import static nl.miribex.mpos.Start.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's jobs and the type rule of the stored settings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsJobsTest {

    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private PosServer server;
    /**
     * Read by the assertions after a preference changes. firstStartDefaults reads it without
     * opening any screen, so it sees only what was stored at start.
     */
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        // The server must be running before settings() is read and before any screen is opened.
        server = startServer(PosServer.FUTUREPOS);
        settings = settings();
    }

    @After
    public void tearDown() {
        // Activities are finished first, and only then is the server they talk to stopped.
        Start.finishAll();
        server.stop();
    }

    /**
     * The manager flag goes into the TAG_MANAGER_SETTINGS extra. The caller extra names
     * LoginActivity, which is the screen leaveSettings expects Back to lead to.
     */
    private SettingsActivity open(boolean manager) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.TAG_CALLER_ACTIVITY, LoginActivity.class.getName())
                .putExtra(SettingsActivity.TAG_MANAGER_SETTINGS, manager);
        SettingsActivity a = (SettingsActivity) launch(i);
        // The condition is never true, so this always waits the full 200 ms and ignores the
        // result, giving the new activity time to settle.
        waitFor(() -> false, 200);
        return a;
    }

    /**
     * Returns whichever preference fragment is currently in the settings container, which is a
     * nested one after a nested screen is opened.
     */
    private static PreferenceFragmentCompat fragment(SettingsActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.contentSettings);
    }

    /**
     * Keys are string resources resolved through the activity. The result is null when the current
     * fragment has no preference with that key.
     */
    private static Preference pref(SettingsActivity a, int key) {
        return fragment(a).findPreference(a.getString(key));
    }

    /**
     * Returns null while no fragment carries the tag, so it can serve as a polling condition.
     */
    private static Dialog dialog(SettingsActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null ? ((DialogFragment) f).getDialog() : null;
    }

    // The server address entered in the QR-code dialog is split into its parts and stored,
    // the terminal registers there, and leaving settings logs out to the log-in screen.
    @Test
    public void configureServerAddress() throws Exception {
        // A different port is stored first, so the port assertion below proves the dialog replaced
        // it.
        settings.setString(Settings.Meta.SERVER_PORT, "1");
        SettingsActivity a = open(false);
        pref(a, R.string.key_server_host).performClick();
        waitFor(() -> dialog(a, "Server.Url.Dialog") != null, 2_000);
        AlertDialog d = (AlertDialog) dialog(a, "Server.Url.Dialog");
        ((EditText) d.findViewById(R.id.edit)).setText("http://localhost:" + server.port() + "/booq/");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(waitFor(() -> "localhost".equals(settings.getString(Settings.Meta.SERVER_HOST)), 2_000));
        assertEquals("localhost", settings.getString(Settings.Meta.SERVER_HOST));
        assertEquals(server.port(), settings.getInt(Settings.Meta.SERVER_PORT));
        assertEquals("booq", settings.getString(Settings.Meta.SERVER_PATH));
        // String.valueOf turns a missing toast into "null", so contains() doesn't throw before the
        // registration answer arrives.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("registered"), 10_000));

        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // The menu item registers the terminal; the server's answer is shown.
    @Test
    public void registerTerminal() throws Exception {
        SettingsActivity a = open(true);
        // Presses the menu item on the manager screen through the Robolectric shadow, as a user
        // tap would.
        shadowOf(a).clickMenuItem(R.id.menu_preferences_regiser_pos);
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("registered"), 10_000));
    }

    // The theme changes the app theme; a nested screen stores its values for the other areas.
    @Test
    public void changeSettings() throws Exception {
        SettingsActivity a = open(true);
        ((ListPreference) pref(a, R.string.key_theme)).setValue("Light");
        // Checked straight after setValue with no wait, so the theme change must reach the
        // application synchronously.
        assertEquals(AppTheme.Light, ((POSApp) a.getApplication()).getAppTheme());

        // A second activity gives a fresh top-level screen for the nested-area part.
        SettingsActivity b = open(true);
        pref(b, R.string.key_nested_area).performClick();
        // Clicking the nested-area preference swaps the fragment at once, and pref(b, ...) below
        // then searches the nested screen.
        assertTrue(fragment(b) instanceof NestedPreferenceFragment);
        ((SeekBarPreference) pref(b, R.string.key_facility_columns)).setValue(5);
        // Seek bar value 5 is stored as AREA_COLUMNS 5.
        assertEquals(5, settings.getInt(Settings.Meta.AREA_COLUMNS));

        b.onBackPressed();
        // Back inside a nested screen returns to the top-level PreferencesFragment instead of
        // leaving settings.
        assertTrue(waitFor(() -> fragment(b) instanceof PreferencesFragment, 2_000));
    }

    // The hardware screen switches the camera scanner on for the log-in screen.
    @Test
    public void hardwareSwitches() throws Exception {
        SettingsActivity a = open(true);
        // The camera-scanner switch is looked up in the screen that this preference opens.
        pref(a, R.string.key_nested_loyalty).performClick();
        ((TwoStatePreference) pref(a, R.string.key_hardware_camera_scanner_enabled)).setChecked(true);
        assertTrue(settings.getBoolean(Settings.Meta.CAMERA_ENABLED));
    }

    // The About box shows the reseller text, and the server's licence key when it has one.
    @Test
    public void aboutBox() throws Exception {
        SettingsActivity a = open(true);
        pref(a, R.string.key_about_app).performClick();
        // The About dialog may appear only after work off the main thread, hence the wait of up to
        // 10 s.
        assertTrue(waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("About.Dialog") != null, 10_000));
        DialogFragment about = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("About.Dialog");
        TextView text = about.getView().findViewById(R.id.about_text);
        TextView version = about.getView().findViewById(R.id.version_info);
        assertEquals(settings.getString(Settings.Meta.RESELLER_ABOUT_BOX_TEXT), text.getText().toString());
        String licence = settings.getString(Settings.Meta.SERVER_LICENSE_KEY);
        // Comparing two booleans covers both cases: the version line is GONE exactly when the
        // licence key is empty.
        assertEquals(licence.isEmpty(), version.getVisibility() == android.view.View.GONE);
    }

    // Without changes Back returns to the screen that opened settings.
    @Test
    public void leaveSettings() throws Exception {
        SettingsActivity a = open(false);
        a.onBackPressed();
        // The intent of the activity started next, which Back builds from TAG_CALLER_ACTIVITY.
        Intent next = waitForNextActivity(a, 2_000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // Rule: the first start stores this version and the defaults that the screens rely on.
    @Test
    public void firstStartDefaults() {
        // The stored version name equals the running one once startup is done.
        assertEquals(settings.getVersionName(), settings.getString(Settings.Meta.VERSION_NAME));
        assertEquals(1, settings.getScreenOrientation());
        assertEquals(1, settings.getMenuLayout());
        assertEquals(AppTheme.Dark, ((POSApp) RuntimeEnvironment.getApplication()).getAppTheme());
        // Expected first-start values: 0 auto log-off, 120 inactivity log-off, 15 read timeout.
        assertEquals(0, settings.getInt(Settings.Meta.AUTO_LOGOFF_DELAY));
        assertEquals(120, settings.getInt(Settings.Meta.INACTIVITY_LOGOFF_DELAY));
        assertEquals(15, settings.getInt(Settings.Meta.DATA_READ_TIMEOUT));
        // For example, model "X" and product "Y" give the device name "X (Y)".
        assertEquals(android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")", settings.getString(Settings.Meta.DEVICE_NAME));
        assertFalse(settings.getString(Settings.Meta.DEVICE_UUID).isEmpty());
    }

    // Rule: every setting a screen stores is stored in the type that Settings reads it with.
    @Test
    public void storedTypesMatchSettings() throws Exception {
        // Screens with a resource id of 0 have no preference XML and are skipped. Each other
        // screen is opened, its values are changed, and Back returns to the top level. The top
        // level is changed last.
        SettingsActivity a = open(true);
        for (SettingsScreenMetadata screen : SettingsScreenMetadata.values()) {
            if (screen.xmlPreferencesScreenResId == 0) {
                continue;
            }
            a.onNestedPreferenceSelected(screen);
            change(fragment(a).getPreferenceScreen());
            a.onBackPressed();
        }
        change(fragment(a).getPreferenceScreen());
        for (Settings.Meta meta : Settings.Meta.values()) {
            try {
                // A ClassCastException from the declared getter means a screen wrote this value in
                // another type, and the test fails naming the meta.
                readAsDeclared(meta);
            } catch (ClassCastException e) {
                fail(meta + " is stored in another type: " + e);
            }
        }
    }

    /** Changes each value as a user would, so that each preference writes its type. */
    private static void change(Preference p) {
        // Recurses into groups. Seek bars go up by one, text fields get "7" unless the key
        // contains "server", and lists take their first entry unless the key contains "theme" or
        // "orientation". Other preference types are left untouched.
        if (p instanceof PreferenceGroup) {
            PreferenceGroup g = (PreferenceGroup) p;
            for (int i = 0; i < g.getPreferenceCount(); i++) {
                change(g.getPreference(i));
            }
        } else if (p instanceof SeekBarPreference) {
            ((SeekBarPreference) p).setValue(((SeekBarPreference) p).getValue() + 1);
        } else if (p instanceof EditTextPreference && !p.getKey().contains("server")) {
            ((EditTextPreference) p).setText("7");
        } else if (p instanceof ListPreference && !p.getKey().contains("theme") && !p.getKey().contains("orientation")) {
            ((ListPreference) p).setValueIndex(0);
        }
    }

    /** Reads the setting with the getter that its declared type allows (the others refuse it). */
    private void readAsDeclared(Settings.Meta meta) {
        // Tries getInt, getBoolean, getLong and getString in that order, and stops at the first
        // that doesn't throw IllegalStateException. For a boolean meta, getInt refuses it and
        // getBoolean reads it. If all four refuse, the method returns quietly. A
        // ClassCastException is not caught here and reaches the caller.
        for (java.util.function.Function<Settings.Meta, Object> getter : java.util.Arrays.<java.util.function.Function<Settings.Meta, Object>>asList(
                settings::getInt, settings::getBoolean, settings::getLong, settings::getString)) {
            try {
                // The value is discarded; only whether the getter throws matters.
                getter.apply(meta);
                return;
            } catch (IllegalStateException otherType) {
                // this getter is not the declared one
            }
        }
    }
}
