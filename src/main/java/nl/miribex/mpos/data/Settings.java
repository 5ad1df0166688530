/*
 * Keeps the app's settings, some persisted in the default SharedPreferences and some held only in
 * memory, and serves them as the ServicesModel for the services layer. Every setting is a Meta
 * entry pairing a key resource id with a storage type and a default; the typed getters and setters
 * switch on that type and throw IllegalStateException when asked for a type the entry does not
 * have. The constructor runs a one-time migration whenever the stored version name differs from
 * the installed one. It fills missing defaults, converts legacy string and URL entries, and
 * rewrites old units.
 */
package nl.miribex.mpos.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.preference.PreferenceManager;
import android.util.SparseArray;

import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.ServerVersionInfo;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

public class Settings implements ServicesModel {

    /**
     * Storage kinds for Meta.type: 0 to 6 are persisted in SharedPreferences, while 7 to 10 exist
     * only in ramSettings and are lost when the process ends or clearInMemorySettings runs.
     */
    static final int TYPE_BOOLEAN = 0;
    static final int TYPE_INT = 1;
	static final int TYPE_LONG = 2;
    static final int TYPE_NUMBER = 3;
    static final int TYPE_DIMENSION = 4;
    static final int TYPE_STRING = 5;
    static final int TYPE_FLOAT = 6;
    static final int TYPE_RAM_BOOLEAN = 7;
    static final int TYPE_RAM_INT = 8;
    static final int TYPE_RAM_STRING = 9;
    static final int TYPE_RAM_KEYVALUE = 10;

	private static final String DEFAULT_AUTOLOGOFF = "FOLLOW";
	private static final String DEFAULT_EFT_DEVICE = "";
	private static final String DEFAULT_INPUT_MODE = "PRODUCT";
	private static final String DEFAULT_SERVER_HOST = "127.0.0.1";
	private static final String DEFAULT_SERVER_PORT = "8080";
	public static final String DEFAULT_SERVER_PATH = "booq";
	private static final String DEFAULT_SERVER_PROTOCOL = "http";

	private static final String DEFAULT_MENU_COLLAPSED_ROWS = "1";
	private static final String DEFAULT_MENU_ACTION_DELIVERY_TIME = "ORDER_REMARK";
	private static final String DEFAULT_MENU_BUTTONS_HEIGHT = "200";

	/**
	 * The order and payment font defaults below reuse these values, so changing one of these also
	 * changes them.
	 */
	private static final Integer DEFAULT_FACILITY_FONT1_SIZE = 18;
	private static final Integer DEFAULT_FACILITY_FONT2_SIZE = 14;
	private static final Integer DEFAULT_MENU_FONT_SIZE = 16;
	private static final Integer DEFAULT_ORDER_FONT1_SIZE = DEFAULT_FACILITY_FONT1_SIZE;
	private static final Integer DEFAULT_ORDER_FONT2_SIZE = DEFAULT_FACILITY_FONT2_SIZE;
	private static final Integer DEFAULT_PAYMENT_FONT_SIZE = DEFAULT_MENU_FONT_SIZE;
	private static final Integer DEFAULT_PAYMENT_COLUMNS_COUNT = 2;

	private static final String DEFAULT_NAVIGATE_AFTER_PAY = "Order";
	private static final String DEFAULT_ABOUT_TEXT = "";
	private static final String DEFAULT_SUPPORT_MAIL = "support@vendor.example";
	private static final Integer DEFAULT_READ_TIMEOUT = 15;

	// this is a special case, because it is used in the static initialization so it can not be obtained with isTablet()
	// this is not a problem because it is initialized before anything else happens
	private static boolean isTablet;

	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * In-memory values keyed by the Meta key resource id, not the resolved key string; entries are
	 * Boolean, Integer, String or HashMap depending on the RAM type.
	 */
	private final SparseArray<Object> ramSettings = new SparseArray<>();

	@SuppressLint("ApplySharedPref")
	public Settings(Context context, boolean isTablet) {
		this.context = context;
		// Set before this constructor first touches Meta, so AREA_COLUMNS and STOCK_MAX_COLUMNS
		// see it if Meta is first loaded here.
		Settings.isTablet = isTablet;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// initiate if this is the first time the user is running this version
		// this is also the first time if the user upgrades to this version
		String currentVersion = getString(Meta.VERSION_NAME);
		// Compares the stored version with the installed package version through their numeric
		// forms; the stored version is written first, so the steps below run once per version
		// change.
		String offeredVersion = getVersionName();
		long currentVersionNumber = SystemUtils.toVersionNumber(currentVersion);
		long offeredVersionNumber = SystemUtils.toVersionNumber(offeredVersion);
		if(currentVersionNumber != offeredVersionNumber) {
			setString(Meta.VERSION_NAME, offeredVersion);
			// apply the default values from the preference xml without overwriting existing values
			PreferenceManager.setDefaultValues(context, R.xml.manager_preferences, false);
			// if the server settings are not already filled in use the defaults
			if(!contains(Meta.SERVER_HOST) && !prefs.contains("PREF_SERVER_URL")) {
				setString(Meta.SERVER_HOST, DEFAULT_SERVER_HOST);
			}
			if(!contains(Meta.SERVER_PORT)) {
				setString(Meta.SERVER_PORT, DEFAULT_SERVER_PORT);
			}
			if(!contains(Meta.SERVER_PATH)) {
				setString(Meta.SERVER_PATH, DEFAULT_SERVER_PATH);
			}
			if(!contains(Meta.SERVER_PROTOCOL)) {
				setString(Meta.SERVER_PROTOCOL, DEFAULT_SERVER_PROTOCOL);
			}
			// the default orientation depends on the device type
			if(!contains(Meta.ORIENTATION)) {
				// Uses the resource-based tablet check rather than the constructor argument; index
				// 2 is taken on tablets, index 1 otherwise.
				String[] values = this.context.getResources().getStringArray(R.array.settings_orientation_options);
				String value;
				if (UiUtils.isTablet(this.context)) {
					value = values[2];
				}
				else {
					value = values[1];
				}
				setString(Meta.ORIENTATION, value);
			}

			// the maximum column count for menu and stock are in the preferences
			if (!contains(Meta.MENU_MAX_COLUMNS)) {
				final Integer defaultValue = 3;
				setInt(Meta.MENU_MAX_COLUMNS, defaultValue);
			}
			if (!contains(Meta.STOCK_MAX_COLUMNS)) {
				// Same choice as the STOCK_MAX_COLUMNS default, but persisted so it survives later
				// changes to the in-memory flag.
				final Integer defaultValue = isTablet ? 4 : 2;
				setInt(Meta.STOCK_MAX_COLUMNS, defaultValue);
			}
			if (!contains(Meta.AREA_COLUMNS)) {
				int def = context.getResources().getInteger(R.integer.facility_items_column_count);
				setInt(Meta.AREA_COLUMNS, def);
			}

			if(!contains(Meta.MENU_LAYOUT)) {
				String[] values = this.context.getResources().getStringArray(R.array.settings_layout_values);
				String value;
				if (UiUtils.isTablet(this.context)) {
					value = values[1];
				}
				else {
					value = values[0];
				}
				setString(Meta.MENU_LAYOUT, value);
			}
			if(!contains(Meta.RESELLER_ABOUT_BOX_TEXT)) {
				// Resolves the resource string through the int overload of getString, not the Meta
				// overload.
				setString(Meta.RESELLER_ABOUT_BOX_TEXT, getString(R.string.about_text));
			}
			// the old string preference is migrated to an int
			if(prefs.contains("AUTO_LOGOFF_DELAY")) {
				// The legacy entry sits under the literal key and holds a String; it is removed
				// only when non-blank, and an unparseable value is dropped, leaving the int
				// default set below.
				String s = prefs.getString("AUTO_LOGOFF_DELAY", "");
				if(StringUtils.isNotBlank(s)){
					try {
						setInt(Meta.AUTO_LOGOFF_DELAY, Integer.valueOf(s));
					}
					catch (NumberFormatException e) {
						// just use the default
					}
					prefs.edit().remove("AUTO_LOGOFF_DELAY").commit();
				}
			}
			if(!contains(Meta.AUTO_LOGOFF_DELAY)) {
				final int defaultValue = 0; // switch autologoff off by default
				setInt(Meta.AUTO_LOGOFF_DELAY, defaultValue);
			}
			// the INACTIVITY_LOGOFF_DELAY was stored in minutes, it should be the delay in seconds
			// (only a stored value: the default is in seconds already)
            if (contains(Meta.INACTIVITY_LOGOFF_DELAY) && currentVersionNumber <= SystemUtils.toVersionNumber("3.3.16.67")) {
                int v = getInt(Meta.INACTIVITY_LOGOFF_DELAY);
                // Minutes to seconds, then capped: a stored 5 becomes 300, and a stored value
                // whose product exceeds the resource maximum is reduced to that maximum.
                v = 60 * v;
				// the inactivity logoff delay is limited
                int max = context.getResources().getInteger(R.integer.login_inactivity_logoff_delay_max);
                v = Math.min(v, max);
                setInt(Meta.INACTIVITY_LOGOFF_DELAY, v);
            }

			// the server url should be stored in separated components
			if(!contains(Meta.SERVER_HOST)) {
				// HttpUrl.parse returns null for an empty or invalid string, so the calls below
				// then throw and the catch writes the defaults; the protocol is not taken from the
				// URL.
				HttpUrl url = HttpUrl.parse(prefs.getString("PREF_SERVER_URL", ""));
				try {
					String port = String.valueOf(url.port());
					String path = StringUtils.strip(url.encodedPath(), "/\\ ");
					setString(Meta.SERVER_HOST, StringUtils.defaultIfBlank(url.host(), DEFAULT_SERVER_HOST));
					setString(Meta.SERVER_PORT, StringUtils.defaultIfBlank(port, DEFAULT_SERVER_PORT));
					setString(Meta.SERVER_PATH, StringUtils.defaultIfBlank(path, DEFAULT_SERVER_PATH));
				}
				catch(Exception e) {
					setString(Meta.SERVER_HOST, DEFAULT_SERVER_HOST);
					setString(Meta.SERVER_PORT, DEFAULT_SERVER_PORT);
					setString(Meta.SERVER_PATH, DEFAULT_SERVER_PATH);
				}
			}
			// Raises the read timeout to at least 15: with nothing stored getInt returns the Meta
			// default 10, which is below 15, so 15 is written.
			if(getInt(Meta.DATA_READ_TIMEOUT) < DEFAULT_READ_TIMEOUT) {
				setInt(Meta.DATA_READ_TIMEOUT, DEFAULT_READ_TIMEOUT);
			}
            // these preferences are stored as int
            migrateStringPreferencesToInt(
                    R.string.key_facility_columns,
                    R.string.key_facility_font1_size,
                    R.string.key_facility_font2_size,
                    R.string.key_menu_font_size,
                    R.string.key_order_font1_size,
                    R.string.key_order_font2_size,
                    R.string.key_menu_max_columns,
                    R.string.key_stock_max_columns,
                    R.string.key_payment_columns,
                    R.string.key_payment_font_size
            );
        }
	}

	/**
	 * Cache directory of the wrapped Context, handed to the services layer.
	 */
	@Override
	public File getCacheDir() {
		return context.getCacheDir();
	}

	@Override
	public int getConnectTimeout() {
		return getInt(Meta.CONNECT_TIMEOUT);
	}

	@Override
	public int getDataReadTimeout() {
		return getInt(Meta.DATA_READ_TIMEOUT);
	}

	@Override
	public String getDeviceId() {
        return getString(Meta.DEVICE_UUID);
    }

	@Override
	public HttpUrl.Builder getServerUrl() {
		HttpUrl.Builder builder = new HttpUrl.Builder();
		builder.scheme(getString(Meta.SERVER_PROTOCOL));
		builder.host(getString(Meta.SERVER_HOST));
		builder.port(getInt(Meta.SERVER_PORT));
		builder.addPathSegments(getString(Meta.SERVER_PATH));
		return builder;
	}

    @Override
    public String getString(int resId) {
        return context.getString(resId);
    }

	@Override
	public boolean isFileExists(String filename) {
        return SystemUtils.isFileExists(context, filename);
    }

	/**
	 * Drops every RAM-only value, so their getters return the Meta defaults again.
	 */
	public void clearInMemorySettings() {
		ramSettings.clear();
	}

	/**
	 * Checks only SharedPreferences; a RAM-only entry set through a setter is not reported.
	 */
	public boolean contains(Meta meta) {
		String key = context.getString(meta.key);
		return prefs.contains(key);
	}

	@SuppressLint("SwitchIntDef")
	public boolean getBoolean(Meta meta) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case TYPE_BOOLEAN:
				return prefs.getBoolean(key, meta.booleanDefault());
			case TYPE_RAM_BOOLEAN:
				// The lookup uses the resource id, matching how setBoolean stores RAM values.
				Object value = ramSettings.get(meta.key);
				return value != null ? (Boolean)value : meta.booleanDefault();

			default: throw new IllegalStateException(String.format("The preference %s has no boolean type", key));
		}
	}

	@SuppressLint("SwitchIntDef")
	public float getFloat(Meta meta) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case TYPE_FLOAT:
				// TYPE_INT values are read as int and widened to float.
				return prefs.getFloat(key, meta.intDefault());
			case TYPE_INT:
				return prefs.getInt(key, meta.intDefault());
			case TYPE_NUMBER:
				// Stored number strings are parsed as float; an unparseable value falls back to
				// the default string parsed as an int.
				String v = prefs.getString(key, meta.stringDefault());
				try {
					return Float.parseFloat(v);
				}
				catch (NumberFormatException e) {
					return Integer.parseInt(meta.stringDefault());
				}
			default: throw new IllegalStateException(String.format("The preference %s has no float type", key));
		}
	}

	@SuppressLint("SwitchIntDef")
	public int getInt(Meta meta) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case Settings.TYPE_INT:
				return prefs.getInt(key, meta.intDefault());
			case Settings.TYPE_RAM_INT:
				Object value = ramSettings.get(meta.key);
				return value != null ? (Integer)value : meta.intDefault();
			case Settings.TYPE_NUMBER:
				// TYPE_NUMBER values are persisted as strings, so a text value such as "abc" falls
				// back to the Meta default string parsed as an int.
				String v = prefs.getString(key, meta.stringDefault());
				try {
					return Integer.parseInt(v);
				}
				catch (NumberFormatException e) {
					return Integer.parseInt(meta.stringDefault());
				}
			// Same string parsing as TYPE_NUMBER, but the resulting number is passed through
			// UiUtils.convertDip2Pixels before it is returned.
			case Settings.TYPE_DIMENSION: {
				String value2 = prefs.getString(key, meta.stringDefault());
				int intv;
				try {
					intv = Integer.parseInt(value2);
				} catch (NumberFormatException ignored) {
					intv = Integer.parseInt(meta.stringDefault());
				}
				// the value is in dp, but the number is stored in pixels on the device
				return UiUtils.convertDip2Pixels(context, intv);
			}
			default: throw new IllegalStateException(String.format("The preference %s has no integer type", key));
		}
	}

	@SuppressLint("SwitchIntDef")
	public long getLong(Meta meta) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case Settings.TYPE_LONG:
				return prefs.getLong(key, meta.longDefault());
			default: throw new IllegalStateException(String.format("The preference %s has no long type", key));
		}
	}

	/**
	 * MENU_LAYOUT is a string setting holding a number; the default "" fails to parse and gives 3
	 * on tablets and 1 otherwise.
	 */
	public int getMenuLayout() {
		String s = getString(Meta.MENU_LAYOUT);
		try{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return UiUtils.isTablet(context) ? 3 : 1;
		}
	}

	/**
	 * Linear scan that resolves every entry's key string on each call; returns null when no
	 * entry's key equals the given string.
	 */
	public Settings.Meta getMetadata(String key) {
		for(Settings.Meta meta : Settings.Meta.values()) {
			if(StringUtils.equals(getString(meta.key), key)) {
				return meta;
			}
		}
		return null;
	}

	/**
	 * The stored orientation is a numeric string; an empty or non-numeric value gives 0 on tablets
	 * and 1 otherwise.
	 */
	public int getScreenOrientation() {
		String s = getString(Meta.ORIENTATION);
		try{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return UiUtils.isTablet(context) ? 0 : 1;
		}
	}


	@SuppressLint("SwitchIntDef")
	public String getString(Meta meta) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case Settings.TYPE_STRING:
				return prefs.getString(key, meta.stringDefault());
			case Settings.TYPE_RAM_STRING:
				Object value = ramSettings.get(meta.key);
				return value != null ? (String)value : meta.stringDefault();
			default: throw new IllegalStateException(String.format("The preference %s has no string type", key));
		}
	}

	@SuppressLint("SwitchIntDef")
	public String getKeyValueString(Meta meta, String key) {
		switch (meta.type) {
			case Settings.TYPE_RAM_KEYVALUE:
				Object ramRawData = ramSettings.get(meta.key);
				if (ramRawData == null) return meta.stringDefault();

				Object value = ((HashMap)ramRawData).get(key);
				// noinspection ConstantConditions
				return value != null ? (String)value : meta.stringDefault();

			default: throw new IllegalStateException(String.format("The preference %s has no key value type", key));
		}
	}

	/**
	 * Installed package versionName, compared against the stored VERSION_NAME by the constructor;
	 * a fixed name is returned if the package lookup fails.
	 */
	public String getVersionName() {
		try {
			Context applicationContext = context.getApplicationContext();
			PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// fall back to a fixed version name
		}
		return "3.3.45.0";
	}

	@SuppressLint({"ApplySharedPref", "SwitchIntDef"})
	public void setBoolean(Meta meta, boolean v) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case TYPE_BOOLEAN:
				// commit writes synchronously, so the value is on disk when this returns; the
				// suppressed lint warning is about exactly this choice.
				prefs.edit().putBoolean(key, v).commit();
				break;
			case TYPE_RAM_BOOLEAN:
				ramSettings.put(meta.key, v);
				break;
			default: throw new IllegalStateException(String.format("The preference %s has no boolean type", key));
		}
	}

	@SuppressLint({"ApplySharedPref", "SwitchIntDef"})
	public void setInt(Meta meta, int n) {
		switch (meta.type) {
			case Settings.TYPE_INT: {
				String key = context.getString(meta.key);
				prefs.edit().putInt(key, n).commit();
				break;
			}
			case Settings.TYPE_RAM_INT:
				ramSettings.put(meta.key, n);
				break;
			default: {
				String key = context.getString(meta.key);
				throw new IllegalStateException(String.format("The preference %s has no int type", key));
			}
		}
	}

	@SuppressLint({"ApplySharedPref", "SwitchIntDef"})
	public void setString(Meta meta, String s) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case Settings.TYPE_STRING:
			// Number settings are persisted as strings, so values such as the server port are
			// written through this method.
			case Settings.TYPE_NUMBER:
				prefs.edit().putString(key, s).commit();
				break;
			case Settings.TYPE_RAM_STRING:
				ramSettings.put(meta.key, s);
				break;
			default: throw new IllegalStateException(String.format("The preference %s has no string type", key));
		}
	}

	@SuppressLint({"ApplySharedPref", "SwitchIntDef"})
	public void setLong(Meta meta, long n) {
		String key = context.getString(meta.key);
		switch (meta.type) {
			case Settings.TYPE_LONG:
				prefs.edit().putLong(key, n).commit();
				break;
			default: throw new IllegalStateException(String.format("The preference %s has no long type", key));
		}
	}

	@SuppressLint({"ApplySharedPref", "SwitchIntDef"})
	public void setKeyValuePair(Meta meta, String key, String value) {
		switch (meta.type) {
			case Settings.TYPE_RAM_KEYVALUE:
				Object ramRawData = ramSettings.get(meta.key);
				HashMap<String, String> ramData = ramRawData != null ? (HashMap)ramRawData : new HashMap<String, String>();
				if (ramRawData == null) ramSettings.put(meta.key, ramData);
				ramData.put(key, value);
				break;
			default: throw new IllegalStateException(String.format("The preference %s has no key value type", key));
		}
	}

    /**
     * Stores the three server fields as persisted strings; getServerInfo rebuilds an object from
     * them.
     */
    public void setServerInfo(ServerVersionInfo serverInfo) {
        setString(Meta.SERVER_VERSION, serverInfo.serverVersion);
        setString(Meta.SERVER_LICENSE_KEY, serverInfo.licenseKey);
        setString(Meta.SERVER_HASH, serverInfo.hashCode);
    }

    public ServerVersionInfo getServerInfo() {
        return new ServerVersionInfo.Builder(null)
                .version(getString(Meta.SERVER_VERSION))
                .licenseKey(getString(Meta.SERVER_LICENSE_KEY))
                .hashCode(getString(Meta.SERVER_HASH))
                .build();
    }

    /**
     * Blanks the three server strings and resets the update delay to zero; only persisted values
     * are changed, not SERVER_UPDATE_AVAILABLE.
     */
    public void invalidateServerInfo() {
        setString(Meta.SERVER_VERSION, "");
        setString(Meta.SERVER_LICENSE_KEY, "");
        setString(Meta.SERVER_HASH, "");
        setLong(Meta.SERVER_UPDATE_DELAY, 0);
    }

    @SuppressLint("ApplySharedPref")
    private void migrateStringPreferencesToInt(int... resIds) {
        // One snapshot taken before any edit; keys are looked up in it, not re-read after each
        // commit.
        Map<String, ?> settings = prefs.getAll();
        for (int resId : resIds) {
            String key = context.getString(resId);
            Object o = settings.get(key);
            if (o instanceof String) {
                String s = (String) o;
                try {
                    prefs.edit()
                            .remove(key)
                            .putInt(key, Integer.parseInt(s))
                            .commit();
                }
                catch (NumberFormatException ignored) {
                    prefs.edit().remove(key).commit();
                }
            }
        }
    }

	/**
	 * One entry per setting: key resource id, storage type and default. The overloaded
	 * constructors choose the type from the default's boxed class, so CONNECT_TIMEOUT with 5
	 * becomes TYPE_INT and MENU_LAYOUT with "" becomes TYPE_STRING. Any other type, such as
	 * number, dimension or the RAM kinds, is passed explicitly.
	 */
	public enum Meta {
        AUTO_LOGIN_CODE(R.string.key_auto_login_code, ""),
		AUTO_LOGIN_ENABLED(R.string.key_enable_auto_login, false),
		AUTO_LOGOFF(R.string.key_auto_logoff, DEFAULT_AUTOLOGOFF),
		AUTO_LOGOFF_DELAY(R.string.key_auto_logoff_delay, TYPE_INT, 0),
        LOYALTY_BT_DEVICE_ADDR(R.string.key_loyalty_bt_device_address, ""),
        LOYALTY_BT_DEVICE_NAME(R.string.key_loyalty_bt_device_name, ""),
		DEVICE_UUID(R.string.key_uuid, ""),
		DEVICE_NAME(R.string.key_device_name, ""),
		AREA_FONTSIZE1(R.string.key_facility_font1_size, TYPE_INT, DEFAULT_FACILITY_FONT1_SIZE),
		AREA_FONTSIZE2(R.string.key_facility_font2_size, TYPE_INT, DEFAULT_FACILITY_FONT2_SIZE),
		/**
		 * Reads the static tablet flag once, when the enum is initialized; a later constructor
		 * call does not change it.
		 */
		AREA_COLUMNS(R.string.key_facility_columns, TYPE_INT, isTablet ? 3 : 2),
		INACTIVITY_LOGOFF_ENABLED(R.string.key_inactivity_logoff, false),
		INACTIVITY_LOGOFF_DELAY(R.string.key_inactivity_logoff_delay, TYPE_INT, 120),
		INPUT_MODE(R.string.key_input_mode, DEFAULT_INPUT_MODE),
		MENU_ACTION_DELIVERY_TIME(R.string.key_menu_action_after_delivery_time, TYPE_STRING, DEFAULT_MENU_ACTION_DELIVERY_TIME),
		MENU_BUTTONS_HEIGHT(R.string.key_menu_buttons_height, TYPE_DIMENSION, DEFAULT_MENU_BUTTONS_HEIGHT),
		MENU_COLLAPSED_ROWS(R.string.key_menu_collapsed_rows, TYPE_NUMBER, DEFAULT_MENU_COLLAPSED_ROWS),
		MENU_FONTSIZE(R.string.key_menu_font_size, TYPE_INT, DEFAULT_MENU_FONT_SIZE),
		MENU_LAYOUT(R.string.key_menu_layout, ""),
		MENU_MAX_COLUMNS(R.string.key_menu_max_columns, TYPE_INT, 3),
		STOCK_MAX_COLUMNS(R.string.key_stock_max_columns, TYPE_INT, isTablet ? 4 : 2),
		MENU_PRODUCT_PRESENTATION(R.string.key_product_presentation, TYPE_NUMBER, "2"),
		ORDER_FONTSIZE1(R.string.key_order_font1_size, TYPE_INT, DEFAULT_ORDER_FONT1_SIZE),
		ORDER_FONTSIZE2(R.string.key_order_font2_size, TYPE_INT, DEFAULT_ORDER_FONT2_SIZE),
		ORIENTATION(R.string.key_orientation, ""),
		SELECT_ORDER_VIEW_MODE(R.string.key_select_order_view_mode, ""),
		SERVER_PROTOCOL(R.string.key_server_protocol, DEFAULT_SERVER_PROTOCOL),
		SERVER_HOST(R.string.key_server_host, DEFAULT_SERVER_HOST),
		SERVER_PORT(R.string.key_server_port, TYPE_NUMBER, DEFAULT_SERVER_PORT),
		SERVER_PATH(R.string.key_server_path, DEFAULT_SERVER_PATH),
        /**
         * The default must be a Long, written 0L, because longDefault casts to Long and an Integer
         * would throw.
         */
        SERVER_UPDATE_DELAY(R.string.key_server_update_delay, TYPE_LONG, 0L),
		SPLIT_AFTER_TENDER(R.string.key_splitted_order_after_pay, DEFAULT_NAVIGATE_AFTER_PAY),
		PAYMENT_COLUMNS(R.string.key_payment_columns, TYPE_INT, DEFAULT_PAYMENT_COLUMNS_COUNT),
		PAYMENT_FONTSIZE(R.string.key_payment_font_size, TYPE_INT, DEFAULT_PAYMENT_FONT_SIZE),
		PAYMENT_GOTO_AREA_SCREEN(R.string.key_payment_goto_area_screen, false),
		THEME(R.string.key_theme, ""),
		DEBUG_MODE(R.string.key_debug_mode, false),
		LOYALTY_BT_ENABLED(R.string.key_loyalty_bt_enabled, false),
		CAMERA_ENABLED(R.string.key_hardware_camera_scanner_enabled, false),
		PM80_MAGNETIC_READER_ENABLED(R.string.key_hardware_pm80_magnetic_reader_enabled, false),
		PM80_BARCODE_SCANNER_ENABLED(R.string.key_hardware_pm80_barcode_scanner_enabled, false),
		SUNMI_PRINTER_ENABLED(R.string.key_hardware_sunmi_printer_enabled, false),
		HM516_MAGNETIC_READER_ENABLED(R.string.key_hardware_hm516_magnetic_reader_enabled, false),
		ALWAYS_SHOW_TABLE_SELECT(R.string.key_show_table_select, false),
		EXPAND_PAYMENT_KEYBOARD(R.string.key_payment_expand_keyboard, true),
		AREA_DEFAULT_VIEW(R.string.key_facility_default_view, TYPE_RAM_INT, 1),
		CONNECT_TIMEOUT(R.string.key_http_connect_timeout, 5),
		DATA_READ_TIMEOUT(R.string.key_http_read_timeout, 10),
		RESELLER_ABOUT_BOX_TEXT(R.string.key_reseller_about_text, DEFAULT_ABOUT_TEXT),
		RESELLER_SUPPORT_MAIL(R.string.key_reseller_support_mail, DEFAULT_SUPPORT_MAIL),
		RESELLER_LOGO(R.string.key_reseller_logo, ""),
		VERSION_NAME(R.string.key_version_name, ""),
		/**
		 * The Meta default is returned for any key missing from the in-memory map.
		 */
		EFT_DEVICE(R.string.key_eft_device, TYPE_RAM_KEYVALUE, DEFAULT_EFT_DEVICE),
		SERVER_UPDATE_AVAILABLE(R.string.key_has_server_update, TYPE_RAM_BOOLEAN, false),
		SERVER_VERSION(R.string.key_server_version, ""),
		SERVER_LICENSE_KEY(R.string.key_server_license, ""),
		SERVER_HASH(R.string.key_server_hash, "");

		private final int key;
		private final int type;
		private final Object defaultValue;

		Meta(int key, int type, Object defaultValue) {
			this.key = key;
			this.type = type;
			this.defaultValue = defaultValue;
		}

		Meta(int key, String defaultValue) {
			this.key = key;
			this.type = TYPE_STRING;
			this.defaultValue = defaultValue;
		}

		Meta(int key, Boolean defaultValue) {
			this.key = key;
			this.type = TYPE_BOOLEAN;
			this.defaultValue = defaultValue;
		}

		Meta(int key, Integer defaultValue) {
			this.key = key;
			this.type = TYPE_INT;
			this.defaultValue = defaultValue;
		}

        Meta(int key, Float defaultValue) {
            this.key = key;
            this.type = TYPE_FLOAT;
            this.defaultValue = defaultValue;
        }

		/**
		 * Each default accessor casts the stored Object and throws ClassCastException when the
		 * entry's default has another boxed type, so a getter must match how the entry was
		 * declared.
		 */
		public int intDefault() {
			return (Integer)defaultValue;
		}

		public long longDefault() {
			return (Long)defaultValue;
		}

        public float floatDefault() {
            return (Float) defaultValue;
        }

        public boolean booleanDefault() {
			return (Boolean)defaultValue;
		}

		public String stringDefault() {
			return (String)defaultValue;
		}
	}

	/**
	 * Marker annotation retained only at source level; it has no members and nothing in this class
	 * reads it at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface Type {}

}
