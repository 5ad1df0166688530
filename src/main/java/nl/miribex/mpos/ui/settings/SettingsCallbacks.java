/*
 * Calls that settings fragments make into their host, which SettingsActivity implements.
 */
package nl.miribex.mpos.ui.settings;

interface SettingsCallbacks {
    void onNestedPreferenceSelected(SettingsScreenMetadata screen);
    void onSettingsFlagChanged(@SettingsActivity.Flags int flag, boolean value);
}
