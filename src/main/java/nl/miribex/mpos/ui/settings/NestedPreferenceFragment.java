/*
 * Shows one nested settings screen, chosen by the SettingsScreenMetadata name that newInstance
 * stores in the fragment's arguments, and keeps that screen in step with shared preferences and
 * hardware features. onCreate injects ActionFactory, Bus and Settings before onCreatePreferences
 * inflates the screen, fills in summaries and wires click listeners. onStart and onStop register
 * and unregister the preference listener and the bus subscription as a pair. Turning an enable key
 * on or off starts or stops the matching feature through ActionFactory. The Bluetooth device row
 * opens a selection dialog, and its callback stores the chosen device and asks the reader to
 * reconnect.
 */
package nl.miribex.mpos.ui.settings;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.BTMagReaderFeature;
import nl.miribex.mpos.action.HM516MagReaderFeature;
import nl.miribex.mpos.action.PM80BarcodeScannerFeature;
import nl.miribex.mpos.action.PM80MagneticCardReaderFeature;
import nl.miribex.mpos.action.SunmiPrinterFeature;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.BTReaderStateEvent;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Fragment for "nested" preference screens.
 */
public class NestedPreferenceFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        SelectBluetoothDeviceDialog.Callback {

    /**
     * Argument key under which newInstance stores the enum name; onCreatePreferences reads it back
     * with valueOf.
     */
    private static final String TAG_NESTED_SCREEN_KEY = "NestedScreen";
    private static final String TAG_BLUETOOTH_SELECT_DIALOG = "BluetoothSelectDialog";

    @Inject
    ActionFactory mActionFactory;

    @Inject
    Bus mEventBus;

    @Inject
    Settings mSettings;

    /**
     * Stores the constant's name rather than the object, so the choice lives in the arguments
     * Bundle and is rebuilt with valueOf when the fragment is recreated.
     */
    public static NestedPreferenceFragment newInstance(SettingsScreenMetadata screen) {
        NestedPreferenceFragment fragment = new NestedPreferenceFragment();
        Bundle args = new Bundle();
        args.putString(TAG_NESTED_SCREEN_KEY, screen.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate because PreferenceFragmentCompat calls
        // onCreatePreferences from its onCreate, and that method reads mSettings.
        Injector.inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        try {
            // A missing argument makes valueOf throw on null, and an unknown name throws as well.
            // Either case lands in the catch, which shows a toast and leaves the screen without
            // the inflated entries.
            SettingsScreenMetadata screen = SettingsScreenMetadata.valueOf(getArguments().getString(TAG_NESTED_SCREEN_KEY));
            addPreferencesFromResource(screen.xmlPreferencesScreenResId);
        } catch (Exception e) {
            UiUtils.showToast(getActivity(), "Failed to load preferences screen. " + e.getMessage());
        }

        // Populate summaries.
        putSummary(getPreferenceScreen());

        // Attach click listener to the Bluetooth device preference and populate its summary string.
        Preference preference = findPreference(getString(R.string.key_loyalty_bt_device_name));
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
            // The summary comes from Settings rather than from the preference's own value, because
            // onBluetoothDeviceSelected writes the name there.
            preference.setSummary(mSettings.getString(Settings.Meta.LOYALTY_BT_DEVICE_NAME));
        }

        // The two printer rows have no action of their own; onPreferenceClick matches their keys
        // to run the info query or the test print.
        preference = findPreference(getString(R.string.key_hardware_sunmi_printer_info));
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }

        preference = findPreference(getString(R.string.key_hardware_sunmi_printer_test));
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }

        preference = findPreference(getString(R.string.key_hardware_camera_scanner_enabled));
        if (preference != null) {
            // The camera scanner toggle is greyed out on devices without a camera.
            preference.setEnabled(SystemUtils.isDeviceHasCamera(getActivity()));
        }
    }

    @Override
    public RecyclerView.LayoutManager onCreateLayoutManager() {
        // Two columns in this orientation; categories span the full width.
        if (UiUtils.getOrientation(getContext()) == 3) {
            // Uses two spans per row; getSpanSize gives categories both spans so each header fills
            // a row and plain preferences pair up below it.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The adapter is read on each call, so whatever adapter the list holds at
                    // layout time decides the span; any other adapter type gets one span.
                    RecyclerView.Adapter adapter = getListView().getAdapter();
                    if (adapter instanceof PreferenceGroupAdapter) {
                        Preference p = ((PreferenceGroupAdapter)adapter).getItem(position);
                        // For example, a category followed by three plain preferences lays out as
                        // one full-width row, then two items side by side, then one item alone.
                        return (p instanceof PreferenceCategory) ? 2 : 1;
                    } else {
                        return 1;
                    }
                }
            });
            return layoutManager;
        }
        // Other orientations keep the library's default single-column layout.
        return super.onCreateLayoutManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so preference changes and bus events reach this fragment only while
        // it is started.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        mEventBus.register(this);
        if (UiUtils.getOrientation(getContext()) == 3) {
            setDividerHeight(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        mEventBus.unregister(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_loyalty_bt_device_name))) {
            SelectBluetoothDeviceDialog dlg = new SelectBluetoothDeviceDialog();
            // The target fragment lets the dialog hand its result back through
            // onBluetoothDeviceSelected.
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), TAG_BLUETOOTH_SELECT_DIALOG);
        } else if (key.equals(getString(R.string.key_hardware_sunmi_printer_info))) {
            List<String> info = mActionFactory.getFeature(SunmiPrinterFeature.class)
                    .getPrinterInfo(new SunmiPrinterFeature.PrinterCallback() {
                        // Keeps the last string passed to onReturnString so that getResult can
                        // return it.
                        String result;
                        @Override
                        public String getResult() {
                            return result;
                        }

                        @Override
                        public void onReturnString(String s) {
                            result = s;
                        }
                    });

            // Only a list of exactly seven entries produces output, and the toast shows its first
            // three. A null list or any other size shows nothing.
            if ((info != null) && (info.size() == 7)) {
                String s = String.format("Serial nr: %s\nPrinter model: %s\n" +
                        "Printer version: %s",
                        info.get(0), info.get(1), info.get(2));
                UiUtils.showToast(getActivity(), s);
            }
        } else if (key.equals(getString(R.string.key_hardware_sunmi_printer_test))) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_zalteto);
            mActionFactory.getFeature(SunmiPrinterFeature.class).printBitmap(bitmap, 3);
        }
        // Returning false leaves the click unhandled, so the library's own click processing for
        // the preference still runs.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not on this screen find no preference and are ignored, including feature
        // toggles that belong to other screens.
        Preference preference = findPreference(key);
        if (preference != null) {
            // The summary is refreshed first, so list and text entries show their new value even
            // when the key is not a feature toggle.
            putSummary(preference);
            if (key.equals(getString(R.string.key_loyalty_bt_enabled))) {
                // The default false applies only when the key is absent. Each toggle branch
                // follows the same pattern: start the feature when on, stop it when off.
                boolean enabled = sharedPreferences.getBoolean(key, false);
                if (enabled) {
                    mActionFactory.startFeature(BTMagReaderFeature.class);
                } else {
                    mActionFactory.stopFeature(BTMagReaderFeature.class);
                }
            } else if (key.equals(getString(R.string.key_hardware_pm80_magnetic_reader_enabled))) {
                boolean enabled = sharedPreferences.getBoolean(key, false);
                if (enabled) {
                    mActionFactory.startFeature(PM80MagneticCardReaderFeature.class);
                } else {
                    mActionFactory.stopFeature(PM80MagneticCardReaderFeature.class);
                }
            } else if (key.equals(getString(R.string.key_hardware_pm80_barcode_scanner_enabled))) {
                boolean enabled = sharedPreferences.getBoolean(key, false);
                if (enabled) {
                    mActionFactory.startFeature(PM80BarcodeScannerFeature.class);
                } else {
                    mActionFactory.stopFeature(PM80BarcodeScannerFeature.class);
                }
            } else if (key.equals(getString(R.string.key_hardware_sunmi_printer_enabled))) {
                boolean enabled = sharedPreferences.getBoolean(key, false);
                if (enabled) {
                    // If the printer feature is not bound right after starting, the switch is
                    // unchecked again. setChecked persists false, which fires this listener once
                    // more and takes the stop branch.
                    SunmiPrinterFeature f = mActionFactory.startFeature(SunmiPrinterFeature.class);
                    if (!f.isBound()) {
                        ((TwoStatePreference)preference).setChecked(false);
                    }
                } else {
                    mActionFactory.stopFeature(SunmiPrinterFeature.class);
                }
            } else if (key.equals(getString(R.string.key_hardware_hm516_magnetic_reader_enabled))) {
                boolean enabled = sharedPreferences.getBoolean(key, false);
                if (enabled) {
                    mActionFactory.startFeature(HM516MagReaderFeature.class);
                } else {
                    mActionFactory.stopFeature(HM516MagReaderFeature.class);
                }
            }

        }
    }

    /**
     * Callback triggered by SelectBluetoothDeviceDialog when a new device is selected.
     * @see nl.miribex.mpos.ui.settings.SelectBluetoothDeviceDialog.Callback
     */
    @Override
    public void onBluetoothDeviceSelected(String name, String addr) {
        // Both values are saved: the name becomes the summary and the address drives the
        // reconnect.
        mSettings.setString(Settings.Meta.LOYALTY_BT_DEVICE_NAME, name);
        mSettings.setString(Settings.Meta.LOYALTY_BT_DEVICE_ADDR, addr);
        Preference preference = findPreference(getString(R.string.key_loyalty_bt_device_name));
        if (preference != null) {
            preference.setSummary(name);
        }
        // Tell BT reader to try to connect to the newly selected device.
        BTMagReaderFeature f = mActionFactory.getFeature(BTMagReaderFeature.class);
        // When no reader feature is returned, the reconnect is skipped, but the new device is
        // already stored in Settings.
        if (f != null) {
            f.reconnect(addr);
        }
    }

    /**
     * Subscriber for BTReaderStateEvent events on the application-wide event bus {@link #mEventBus}.
     */
    @Subscribe
    public void onBTMagStateEvent(final BTReaderStateEvent ev) {
        Preference preference = findPreference(getString(R.string.key_loyalty_bt_device_name));
        if (preference != null) {
            // The device row is enabled only while the event reports Bluetooth on. Events arrive
            // only between onStart and onStop.
            preference.setEnabled(ev.isBluetoothEnabled());
        }
    }

    /**
     * Walks the tree depth first: groups such as the screen and its categories recurse into their
     * children, and leaves get their summary set.
     */
    private void putSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                putSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * Only list and text entries get a summary. The list shows the label of the chosen entry and
     * the text entry shows its current text; other types keep their existing summary.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        } else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }
    }
}
