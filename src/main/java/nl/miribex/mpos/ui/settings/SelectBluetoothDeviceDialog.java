/*
 * Shows a list dialog of the Bluetooth devices offered by BTMagReaderFeature, followed by one
 * entry that opens the system Bluetooth settings, and reports the chosen device's name and address
 * to the host. Work runs in lifecycle order. onAttach resolves the callback, onCreateDialog builds
 * the list view, onActivityCreated injects mActionFactory, and onStart fills the list. Picking a
 * device dismisses the dialog and then calls back. Picking the settings entry leaves the dialog
 * open behind the system screen.
 */
package nl.miribex.mpos.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.BTMagReaderFeature;

/**
 * Dialog for selecting a bluetooth device
 */
public class SelectBluetoothDeviceDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public interface Callback {
        void onBluetoothDeviceSelected(String name, String address);
    }

    /**
     * Set by Injector.inject in onActivityCreated, which runs before onStart reads it.
     */
    @Inject ActionFactory mActionFactory;

    private Callback mCallback;
    private ListView mListView;
    private TextView mTitleText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that implements Callback takes precedence over the target fragment. If
        // neither implements it, attaching fails with IllegalStateException.
        if(activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            Fragment owner = getTargetFragment();
            if(owner instanceof Callback)
                mCallback = (Callback) owner;
            else throw new IllegalStateException("Owner must implement SelectBluetoothDeviceDialog.Callback interface");
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null root lets the AlertDialog supply the parent; the lint suppression above covers
        // this.
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_selection_list, null);

        mTitleText = (TextView)customView.findViewById(R.id.dialog_title_text);
        mTitleText.setText(R.string.settings_bluetooth_select_title);

        mListView = (ListView) customView.findViewById(R.id.drawer_list);
        mListView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(customView);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.common_confirm_cancel, null);
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets a tap outside the dialog cancel it.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Injector.inject(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the feature is absent, no adapter is set and the list stays empty, without even the
        // settings entry.
        BTMagReaderFeature feat = mActionFactory.getFeature(BTMagReaderFeature.class);
        if(feat != null) {
            List<BluetoothDevice> list = feat.getAvailableDevices();
            // The adapter is rebuilt on each start, so returning from the system Bluetooth screen
            // shows a fresh device list.
            mListView.setAdapter(new Adapter(getActivity(), list));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mListView.getItemAtPosition(position);
        // The only String item is the settings entry that Adapter appends last; every other item
        // is a BluetoothDevice.
        if(item instanceof String) {    // TODO: sanity check, add dedicated class for option to open system dialog...
            getActivity().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        } else {
            // Dismisses first, so the dialog is already closing when the host handles the
            // selection.
            dismiss();
            BluetoothDevice dev = (BluetoothDevice) item;
            mCallback.onBluetoothDeviceSelected(dev.getName(), dev.getAddress());
        }
    }

    /**
     * Holds the devices in the given order plus one trailing settings label. For example, 2
     * devices give a count of 3, and position 2 is the settings entry.
     */
    public static class Adapter extends BaseAdapter {

        static final int TYPE_DEVICE = 1;
        static final int TYPE_SETTINGS = 2;

        private final List<Object> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        public Adapter(Context context, List<BluetoothDevice> devices) {
            // The devices are copied into this adapter's own list, and the settings label always
            // goes last.
            mData.addAll(devices);
            mData.add(context.getString(R.string.settings_bluetooth_system));
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) { return mData.get(position); }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A recycled row is reused. The cast below holds because simple_list_item_1's root
            // view is a TextView.
            if(convertView == null) {
                v = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                v = convertView;
            }

            TextView text = (TextView) v;
            Object item = mData.get(position);
            if(item instanceof BluetoothDevice) {
                // A device shows its name; the settings entry shows its label text.
                text.setText(((BluetoothDevice)item).getName());
            } else {
                text.setText(item.toString());
            }
            return v;
        }
    }
}
