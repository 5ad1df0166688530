/*
 * Checks that the Robolectric-created POSApp has its injected members and that the first start
 * writes the version, the device identity and the preference-screen defaults into Settings.
 */
package nl.miribex.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import nl.miribex.mpos.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class POSAppTest {

    @Test
    public void graphBuildsAndInjectsTheApplication() {
        // Robolectric builds the application from the manifest, so the cast to POSApp holds.
        POSApp app = (POSApp) RuntimeEnvironment.getApplication();

        assertNotNull(app.mEventsController);
        assertNotNull(app.mSettings);

        // first start: version stored, device named, defaults of the preference screen applied
        Settings settings = app.mSettings;
        assertEquals("3.3.45.0", settings.getString(Settings.Meta.VERSION_NAME));
        // The device UUID and name are generated, so only their presence is checked.
        assertFalse(settings.getString(Settings.Meta.DEVICE_UUID).isEmpty());
        assertFalse(settings.getString(Settings.Meta.DEVICE_NAME).isEmpty());
        assertEquals("Dark", settings.getString(Settings.Meta.THEME));
        assertEquals("127.0.0.1", settings.getString(Settings.Meta.SERVER_HOST));
        assertEquals(8080, settings.getInt(Settings.Meta.SERVER_PORT));
        assertEquals(15, settings.getInt(Settings.Meta.DATA_READ_TIMEOUT));
        // the default delay is in seconds already: not converted from minutes
        assertEquals(120, settings.getInt(Settings.Meta.INACTIVITY_LOGOFF_DELAY));
        // The "Dark" theme setting selects the FuturePos dark no-action-bar style for activities.
        assertEquals(R.style.FuturePos_Dark_NoActionBar, app.getAppTheme().getActivityThemeId());
    }
}
