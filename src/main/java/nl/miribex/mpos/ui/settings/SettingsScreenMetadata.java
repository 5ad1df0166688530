/*
 * Ties each root-screen preference key to its nested preferences XML and title. SettingsActivity
 * opens a nested screen from this data and, after recreation, finds it again by comparing titles.
 * Entries with 0 for both XML and title have no nested screen, and that title comparison skips
 * them. A title is a string resource id, not text, so it must be resolved with getString before
 * comparing.
 */
package nl.miribex.mpos.ui.settings;

import nl.miribex.mpos.R;

public enum SettingsScreenMetadata {
    CONNECTION(R.string.key_nested_connection, R.xml.nested_connection_preferences, R.string.settings_connection_tuning),
    LOGIN(R.string.key_nested_login, R.xml.nested_login_preferences, R.string.settings_login_title),
    AREA(R.string.key_nested_area, R.xml.nested_area_preferences, R.string.settings_facility_title),
    MENU(R.string.key_nested_menu, R.xml.nested_menu_preferences, R.string.settings_menu_screen_title),
    PAYMENT(R.string.key_nested_payment, R.xml.nested_payment_preferences, R.string.settings_payment_screen_title),
    STOCK(R.string.key_nested_stock, R.xml.nested_stock_preferences, R.string.settings_stock_screen_title),
    LOYALTY(R.string.key_nested_loyalty, R.xml.nested_hardware_preferences, R.string.settings_loyalty_title),
    /**
     * Zero XML and title: this key opens no nested screen here.
     */
    SERVER_URL(R.string.key_server_host, 0, 0),
    UPDATE_SERVER(R.string.key_update_server, 0, 0),
    ABOUT(R.string.key_about_app, 0, 0);

    /** Preference key in root screen that triggers navigation to associated screen */
    public final int rootScreenPreferenceKeyResId;
    /** Preferences XML resource id */
    public final int xmlPreferencesScreenResId;
    /** Preference screen title */
    public final int titleResId;

    SettingsScreenMetadata(int rootScreenPreferenceKeyResId, int xmlPreferencesScreenResId, int titleResId) {
        this.rootScreenPreferenceKeyResId = rootScreenPreferenceKeyResId;
        this.xmlPreferencesScreenResId = xmlPreferencesScreenResId;
        this.titleResId = titleResId;
    }
}
