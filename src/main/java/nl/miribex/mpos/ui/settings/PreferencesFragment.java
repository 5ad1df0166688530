/*
 * Shows the settings screen, loading the manager or user preference XML according to the hosting
 * SettingsActivity's ScreenOptions. Clicks on keys listed in SettingsScreenMetadata open the about
 * dialog, open the host edit dialog, start a server update, or go to the activity's
 * SettingsCallbacks. Changes to the server connection keys clear the cached server info, check
 * that protocol, host, port and path form a valid URL, and report flag 2 to the callbacks when
 * they do. The host dialog returns its text through onDialogResult, and decodeServerUrl splits
 * that text into the separate connection settings. The preference listener and the bus
 * registration last from onStart to onStop, and onStop also clears the Rx subscriptions held in
 * composite.
 */
package nl.miribex.mpos.ui.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zalteto.epos.services.LoginService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import io.reactivex.disposables.CompositeDisposable;

import java.net.URL;
import java.util.EnumSet;

import javax.inject.Inject;

import nl.miribex.mpos.FuturePosApplication;
import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.ui.common.ConfirmRxDialog;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

public class PreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, DialogResult<Bundle> {
	private static final String TAG_SERVER_PROTOCOL_DIALOG = "Server.Protocol.Dialog";
	/**
	 * onDialogResult checks for this tag to recognise the result of the host edit dialog.
	 */
	private static final String TAG_SERVER_URL_DIALOG = "Server.Url.Dialog";
	private static final String TAG_ABOUT_DIALOG = "About.Dialog";

	/**
	 * These fields are filled by Injector.inject in onCreate and are null before that. They are
	 * package-private so the inject adapter can set them.
	 */
	@Inject Bus eventBus;
	@Inject Session mSession;
	@Inject Settings mSettings;
	@Inject ActionFactory mActionFactory;
	@Inject ServicesFactory servicesFactory;

	/**
	 * Set in onAttach from the host activity and used to report nested-screen clicks and settings
	 * flags.
	 */
	private SettingsCallbacks mCallbacks;
	/**
	 * clear() in onStop disposes the pending about-box and server-update chains but keeps the
	 * container usable after the next onStart.
	 */
	private CompositeDisposable composite = new CompositeDisposable();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);


		// The host must implement SettingsCallbacks. refresh also casts the host to
		// SettingsActivity.
		if (!(activity instanceof SettingsCallbacks)) {
			throw new IllegalStateException("Owner must implement URLCallback interface");
		}

		this.mCallbacks = (SettingsCallbacks) activity;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Injection has to come before super.onCreate. PreferenceFragmentCompat calls
		// onCreatePreferences from onCreate, and refresh then reads mSettings while building
		// summaries.
		Injector.inject(this);

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		refresh();

	}

	@Override
	public RecyclerView.LayoutManager onCreateLayoutManager() {
		// When UiUtils.getOrientation returns 3, the list uses a two-column grid. Any other value
		// keeps the default linear layout.
		boolean isTablet = UiUtils.getOrientation(getContext()) == 3;
		if (isTablet){
			GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);

			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Category headers span both columns so they act as full-width rows, and
					// ordinary preferences take one column each. For example, a category at
					// position 0 returns 2, and the two preferences after it share a row.
					RecyclerView.Adapter adapter = getListView().getAdapter();
					if (!(adapter instanceof PreferenceGroupAdapter)) {
						return 1;
					}
					boolean isCategory = ((PreferenceGroupAdapter) adapter).getItem(position) instanceof PreferenceCategory;

					return isCategory ? 2 : 1;
				}
			});

			return layoutManager;
		} else {
			return super.onCreateLayoutManager();
		}



	}

	@Override
	public void onStart() {
		super.onStart();
		// onSharedPreferenceChanged only fires while the fragment is started. This registration is
		// paired with the unregister call in onStop.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		eventBus.register(this);

		boolean isTablet = UiUtils.getOrientation(getContext()) == 3;
		if (isTablet){
			// Dividers are hidden in grid mode.
			setDividerHeight(0);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

		eventBus.unregister(this);
		// Cancels any about-box or server-update chain still in flight, so its callbacks cannot
		// show dialogs on a stopped fragment.
		composite.clear();
	}


	@Override
	public boolean onPreferenceClick(Preference p) {
		String key = p.getKey();

		// The clicked key is compared against each screen's key resource. The first match is
		// handled and the click is consumed by returning true, and a key with no match returns
		// false.
		for (SettingsScreenMetadata screen : SettingsScreenMetadata.values()) {
			if (StringUtils.equals(key, getString(screen.rootScreenPreferenceKeyResId))) {
				switch (screen.rootScreenPreferenceKeyResId) {
					case R.string.key_about_app:
						showAboutDialogFlow();
						break;

					case R.string.key_server_host: {
						// The dialog starts with the stored host text, or an empty string if none
						// is stored.
						String value = p.getSharedPreferences().getString(p.getKey(), "");
						DialogFragment dlg = QRCodeEditDialog.newInstance(p.getTitle(), value);
						// The dialog passes this tag as the first argument of onDialogResult,
						// which is how onDialogResult recognises the result.
						dlg.show(getFragmentManager(), TAG_SERVER_URL_DIALOG);
					}
					break;

					case R.string.key_update_server:
						updateServerFlow();
						break;

					default:
						// Any other matching screen opens as a nested screen through the host
						// activity.
						mCallbacks.onNestedPreferenceSelected(screen);
						break;
				}

				return true;
			}
		}

		return false;
	}

	@Override
	public void onDialogResult(String tag, int resultCode, Bundle data) {
		// Only the host dialog result is handled, and resultCode is not checked. The URL text is
		// stored in the bundle under QRCodeEditDialog.TAG_SERVER_URL.
		if (TAG_SERVER_URL_DIALOG.equals(tag)) {
			String qrCode = data.getString(QRCodeEditDialog.TAG_SERVER_URL);
			this.decodeServerUrl(qrCode);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Host and path changes rebuild the screen so the new summaries show, while protocol and
		// port changes only revalidate. In every branch an invalid URL shows a toast and flag 2 is
		// not reported.
		if (StringUtils.equals(key, getString(R.string.key_server_host))) {
			mSettings.invalidateServerInfo();
			refresh();
			boolean hostRecreated = validateHostUrl();
			if (hostRecreated) {
				mCallbacks.onSettingsFlagChanged(2, true);
			}
		} else if (StringUtils.equals(key, getString(R.string.key_server_protocol))) {
			mSettings.invalidateServerInfo();
			boolean hostRecreated = validateHostUrl();
			if (hostRecreated) {
				mCallbacks.onSettingsFlagChanged(2, true);
			}
		} else if (StringUtils.equals(key, getString(R.string.key_server_port))) {
			mSettings.invalidateServerInfo();
			boolean hostRecreated = validateHostUrl();
			if (hostRecreated) {
				mCallbacks.onSettingsFlagChanged(2, true);
			}
		} else if (StringUtils.equals(key, getString(R.string.key_server_path))) {
			// Leading and trailing slashes, backslashes and spaces are stripped before the path is
			// written back. For example, " /api/v1/ " becomes "api/v1".
			String path = mSettings.getString(Settings.Meta.SERVER_PATH);
			// strip leading/trailing spaces / slashes
			path = StringUtils.strip(path, "/\\ ");

			mSettings.setString(Settings.Meta.SERVER_PATH, path);
			mSettings.invalidateServerInfo();

			refresh();
			boolean hostRecreated = validateHostUrl();
			if (hostRecreated) {
				mCallbacks.onSettingsFlagChanged(2, true);
			}
		} else if (StringUtils.equals(key, getString(R.string.key_theme))) {
			// Changing theme requires the Activity to be recreated
			getActivity().recreate();
		} else if (StringUtils.equals(key, getString(R.string.key_orientation))) {
			// Recreate the activity unless the actual orientation already matches the setting
			int actualOrientation = getResources().getConfiguration().orientation;
			// Setting 0 recreates the activity only when it is currently in portrait, setting 1
			// only when it is in landscape, and any other value always recreates it.
			int settingOrientation = mSettings.getScreenOrientation();
			switch (settingOrientation) {
				case 0:
					if (actualOrientation == Configuration.ORIENTATION_PORTRAIT) {
						getActivity().recreate();
					}
					break;

				case 1:
					if (actualOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						getActivity().recreate();
					}
					break;

				default:
					getActivity().recreate();
					break;
			}

		} else if (StringUtils.equals(key, getString(R.string.key_debug_mode))) {
			// The debug flag turns the application's error reporter on or off and shows or hides
			// the nested connection screen.
			boolean isDebugMode = mSettings.getBoolean(Settings.Meta.DEBUG_MODE);

			// properly set the error handler mode
			FuturePosApplication app = (FuturePosApplication) getActivity().getApplication();
			app.getErrorReporter().setEnabled(isDebugMode);

			setPreferenceVisible(R.string.key_nested_connection, isDebugMode);
		}

		// After any change, the changed key's own summary is refreshed. findPreference returns
		// null for keys that are not on this screen, and updatePreferenceSummary ignores null.
		Preference pref = findPreference(key);
		updatePreferenceSummary(pref);
	}




	/**
	 * Splits the dialog text into protocol, host, port and path. For text with scheme https, port
	 * 8443 and path /api/, the settings become protocol https, port 8443 and path api. If anything
	 * throws, a toast is shown and any fields written before the failure keep their new values.
	 */
	private void decodeServerUrl(String qrCode) {
		try {
			URL url = SystemUtils.decodeUrlString(qrCode);
			String protocol = url.getProtocol();
			if (qrCode.contains(protocol + "://")) {
				// overwrite protocol only if present in url
				updateEditTextPreference(R.string.key_server_protocol, protocol);
			}

			// host is required, so set this parameter
			mSettings.setString(Settings.Meta.SERVER_HOST, url.getHost());

			// port is optional, so set only as present
			final int port = url.getPort();
			// URL.getPort returns -1 when the text has no explicit port.
			if (port != -1) {
				updateEditTextPreference(R.string.key_server_port, String.valueOf(port));
			}

			// path is optional, so set only as present
			final String path = url.getPath();
			if (StringUtils.isNotBlank(path)) {
				updateEditTextPreference(R.string.key_server_path, StringUtils.strip(path, "/"));
				// With a path but no port, the port is set to 80 for http or 443 for https, based
				// on the stored protocol. For any other protocol the port is left as it was.
				if (port == -1) {
					// If a path is specified, also set the port. If not present, use the default port for
					// the current protocol
					if (mSettings.getString(Settings.Meta.SERVER_PROTOCOL).equalsIgnoreCase("http")) {
						updateEditTextPreference(R.string.key_server_port, String.valueOf(80));
					} else if (mSettings.getString(Settings.Meta.SERVER_PROTOCOL).equalsIgnoreCase("https")) {
						updateEditTextPreference(R.string.key_server_port, String.valueOf(443));
					}
				}
			}
		} catch (Exception e) {
			UiUtils.showToast(getContext(), R.string.settings_invalid_url);
		}
	}

	/**
	 * Errors are not shown here. They are posted on the bus as a ResponseErrorEvent carrying the
	 * label of the failed action.
	 */
	private void handleRxError(String label, Throwable throwable) {
		eventBus.post(new ResponseErrorEvent(label, throwable));
	}

	/**
	 * Walks the preference tree depth-first. Groups recurse into their children, and leaves get
	 * their summary set.
	 */
	private void putSummary(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); ++i) {
				putSummary(pGrp.getPreference(i));
			}
		} else {
			updatePreferenceSummary(p);
		}
	}


	/**
	 * Rebuilds the whole screen. Setting the screen to null first stops addPreferencesFromResource
	 * from merging the new XML into the old hierarchy. Every rebuild resets the visibility of the
	 * update row and the nested connection row from ScreenOptions.
	 */
	private void refresh() {
		setPreferenceScreen(null);

		// Throws ClassCastException if the host activity is not a SettingsActivity.
		EnumSet<ScreenOptions> screenOptions = ((SettingsActivity) getActivity()).getScreenOptions();

		int resId = screenOptions.contains(ScreenOptions.SHOW_MANAGER_SETTINGS)
				? R.xml.manager_preferences
				: R.xml.user_preferences;
		addPreferencesFromResource(resId);

		putSummary(getPreferenceScreen());

		for (SettingsScreenMetadata screen : SettingsScreenMetadata.values()) {
			// Only keys present in the loaded XML get the click listener, so manager-only keys are
			// skipped on the user screen.
			final Preference p = findPreference(getString(screen.rootScreenPreferenceKeyResId));
			if (p != null) {
				p.setOnPreferenceClickListener(this);
			}
		}

		// The orientation preference is only enabled on tablets
		Preference orientation = findPreference(getString(R.string.key_orientation));

		if (orientation != null) {
			orientation.setEnabled(UiUtils.isTablet(getActivity()));
		}

		setPreferenceVisible(R.string.key_update_server, screenOptions.contains(ScreenOptions.SHOW_SERVER_UPDATE_SETTINGS));
		setPreferenceVisible(R.string.key_nested_connection, screenOptions.contains(ScreenOptions.DEBUG_MODE_SETTINGS));
	}

	/**
	 * Keys that are not in the current XML are ignored.
	 */
	private void setPreferenceVisible(int preferenceKey, boolean visible) {
		Preference pref = findPreference(getString(preferenceKey));
		if (pref != null) {
			pref.setVisible(visible);
		}
	}

	/**
	 * Gets a LoginService, asks it for the server version while sending the app's version name,
	 * and on success shows the about dialog with the stored about-box text and that version. An
	 * empty result shows nothing, errors go to the bus, and the subscription is tied to composite
	 * so onStop cancels it.
	 */
	private void showAboutDialogFlow() {
		MaybeConsumers.subscribeAutoDispose(
				servicesFactory.obtain(LoginService.class)
						.map(service -> service.getServerVersion(mSettings.getVersionName()))
						.compose(RxUtils.applyMaybeSchedulers()),
				composite,
				versionInfo -> {
					String about = mSettings.getString(Settings.Meta.RESELLER_ABOUT_BOX_TEXT);
					AboutDialogFragment dlg = AboutDialogFragment.newInstance(about, versionInfo);
					dlg.show(getFragmentManager(), TAG_ABOUT_DIALOG);
				},
				throwable -> handleRxError("Get server version", throwable)
		);

	}


	/**
	 * Only EditTextPreference rows are updated. setText stores the value, so while the fragment is
	 * started onSharedPreferenceChanged fires for that key and validates the URL.
	 */
	private void updateEditTextPreference(int resId, String value) {
		Preference p = findPreference(getString(resId));
		if (p instanceof EditTextPreference){
			EditTextPreference ep = (EditTextPreference) p;
			ep.setText(value);
		}
	}

	/**
	 * List rows show the label of the selected entry, edit rows show their text, and a few keyed
	 * rows show values from Settings. The about row reads "version (name server)" when the session
	 * has a server id, and just the version otherwise.
	 */
	private void updatePreferenceSummary(Preference p) {
		if (p == null) {
			return;
		}

		if (p instanceof ListPreference) {
			// for a list preference, use the entry name, not the value, as summary
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		} else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		} else {
			String key = p.getKey();
			if (key.equals(getString(R.string.key_about_app))) {
				String versionName = mSettings.getVersionName();
				if (mSession != null && mSession.serverId() != null) {
					p.setSummary(String.format("%s (%s server)", versionName, mSession.serverId().displayName()));
				} else {
					p.setSummary(versionName);
				}
			} else if (key.equals(getString(R.string.key_server_host))) {
				p.setSummary(mSettings.getString(Settings.Meta.SERVER_HOST));
			} else if (key.equals(getString(R.string.key_uuid))) {
				p.setSummary(mSettings.getString(Settings.Meta.DEVICE_UUID));
			}
		}
	}

	/**
	 * Asks for confirmation first. Choosing No makes the filter complete empty, so nothing further
	 * runs. Choosing Yes calls LoginService.updateServer and then shows the server's
	 * resultingMessage in a second dialog. The final success consumer does nothing, and errors go
	 * to the bus.
	 */
	private void updateServerFlow() {
		ConfirmRxDialog confirmDlg = new ConfirmRxDialog(getActivity(), R.string.settings_confirm_server_update);

		MaybeConsumers.subscribeAutoDispose(
				confirmDlg
						.negativeButton(R.string.common_confirm_no)
						.positiveButton(R.string.common_confirm_yes)
						.show()
						.filter(c -> c == RxDialogChoice.POSITIVE)
						.flatMap(c -> servicesFactory.obtain(LoginService.class)
								.map(LoginService::updateServer)
								.compose(RxUtils.applyMaybeSchedulers()))
						.flatMap(serverUpdateInfo -> {
							ConfirmRxDialog confirmDlg1 = new ConfirmRxDialog(getActivity(), serverUpdateInfo.resultingMessage);
							return confirmDlg1.show();
						}),
				composite,
				serverUpdateInfo -> {
				},
				throwable -> handleRxError("Update the server", throwable)
		);
	}

	/**
	 * Returns true when OkHttp's HttpUrl.Builder accepts the stored protocol, host, port and path
	 * together. It returns false with a toast when any of them throws, for example a scheme other
	 * than http or https, or a port outside 1 to 65535. The built URL is thrown away.
	 */
	private boolean validateHostUrl() {
		try {
			HttpUrl.Builder builder = new HttpUrl.Builder();
			builder.scheme(mSettings.getString(Settings.Meta.SERVER_PROTOCOL));
			builder.host(mSettings.getString(Settings.Meta.SERVER_HOST));
			builder.port(mSettings.getInt(Settings.Meta.SERVER_PORT));
			builder.addPathSegments(mSettings.getString(Settings.Meta.SERVER_PATH));
			builder.build();

			return true;
		} catch (Exception e) {
			UiUtils.showToast(getActivity(), R.string.settings_invalid_url);
			return false;
		}
	}


}
