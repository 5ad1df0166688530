/*
 * Flags that the settings activity supplies to PreferencesFragment.refresh. They choose the
 * preference XML and show or hide the optional rows.
 */
package nl.miribex.mpos.ui.settings;

public enum ScreenOptions {
	DEBUG_MODE_SETTINGS,
	SHOW_MANAGER_SETTINGS,
	SHOW_SERVER_UPDATE_SETTINGS
}
