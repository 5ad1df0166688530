/*
 * Lets the user choose a drawer for the pin being logged in. A loader fetches the drawers in the
 * background through LoginAction.getDrawers, using the pin and auto-logon flag from the arguments.
 * It fills a single-choice list and re-checks any selection kept across recreation in the saved
 * state. The OK and Cancel buttons report the outcome to the owner's Callbacks. While the dialog
 * is resumed, error responses posted on the event bus show their message in the empty view.
 */
package nl.miribex.mpos.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.Drawer;
import com.zalteto.epos.services.data.ErrorInfo;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.utils.AbstractListLoader;

public class SelectDrawerDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Drawer>>,
                                                           DialogInterface.OnClickListener,
                                                           AdapterView.OnItemClickListener {
    private static final String TAG = "SelectDrawerDialog";

    private static final String TAG_PIN = "PinCode";
    private static final String TAG_AUTOLOGON = "AutoLogon";
    private static final String TAG_SELECTED_DRAWER = "SelectedDrawer";

    @Inject
    Bus mEventBus;

    @Inject
    ActionFactory mActionFactory;

    private ListView mListView;
    private TextView mEmptyView;

    private UUID mSelectedDrawerId;

    private Callbacks mCallbacks;

    public static SelectDrawerDialog getInstance(String pinCode, boolean autoLogon) {
        SelectDrawerDialog dialog = new SelectDrawerDialog();
        // The pin and flag travel in the arguments bundle, so they survive the fragment being
        // recreated.
        Bundle args = new Bundle();
        args.putString(TAG_PIN, pinCode);
        args.putBoolean(TAG_AUTOLOGON, autoLogon);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The public no-argument constructor lets the framework, and the injection binding, create the
     * dialog.
     */
    public SelectDrawerDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity wins. The target fragment is tried only if the activity lacks
        // Callbacks, and with neither the dialog fails at attach rather than at the first button
        // press.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        } else {
            Fragment owner = getTargetFragment();
            if (owner instanceof Callbacks) {
                mCallbacks = (Callbacks) owner;
            } else {
                throw new IllegalStateException("Owner must implement SelectDrawerDialog.Callbacks interface");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

        // Fills mEventBus and mActionFactory, which onResume and the loader rely on.
        Injector.inject(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_selection_list, null);

        TextView titleView = customView.findViewById(R.id.dialog_title_text);
        titleView.setText(R.string.dialog_select_drawer_title);

        mListView = customView.findViewById(R.id.drawer_list);
        mEmptyView = customView.findViewById(R.id.empty_view);

        builder.setView(customView);

        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        builder.setNegativeButton(R.string.common_confirm_cancel, this);
        builder.setPositiveButton(R.string.common_confirm_ok, this);

        if (savedInstanceState != null) {
            // Restores the pick made before recreation; onLoadFinished checks it against the
            // freshly loaded list.
            mSelectedDrawerId = (UUID) savedInstanceState.getSerializable(TAG_SELECTED_DRAWER);
        }

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventBus.register(this);
        // initLoader with id 0 reuses an existing loader and its data when one survives, so a
        // resume does not always fetch again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so error events reach the dialog only while it is
        // resumed.
        mEventBus.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(TAG_SELECTED_DRAWER, mSelectedDrawerId);
    }

    @Subscribe
    public void onResponseErrorEvent(ResponseErrorEvent ev) {
        ErrorInfo errorInfo = ev.errorInfo();
        // A non-zero resource id is used in preference to the raw message text.
        String msg = (errorInfo.messageResId() != 0) ? getString(errorInfo.messageResId()) : errorInfo.message();
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.setText(msg);
    }

    /**
     * Handle Dialog button Clicks
     *
     * @param dialog the Dialog
     * @param which the button
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK with nothing picked reports nothing, and Cancel always reports failure with a null
        // id. Either button still closes the dialog, as AlertDialog buttons dismiss it.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            if (mSelectedDrawerId != null) {
                mCallbacks.onSelectDrawerDone(true, mSelectedDrawerId);
            }
        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            mCallbacks.onSelectDrawerDone(false, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Drawer drawer = (Drawer) mListView.getItemAtPosition(position);
        // Only the drawer's id is kept; that id is what gets saved across recreation and passed to
        // the callback.
        mSelectedDrawerId = drawer.id();
    }

    @Override
    public Loader<List<Drawer>> onCreateLoader(int id, Bundle args) {
        String pinCode = getArguments().getString(TAG_PIN);
        boolean autoLogon = getArguments().getBoolean(TAG_AUTOLOGON);
        Loader<List<Drawer>> loader = new DrawersListLoader(getActivity(), mActionFactory, pinCode, autoLogon);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Drawer>> loader, List<Drawer> data) {
        if ((data != null) && (data.size() > 0)) {
            mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, data));

            if (mSelectedDrawerId != null) {
                // Finds the index of the earlier pick. If it is the third of five drawers,
                // position stops at 2 and that row is checked. With no match, position ends at 5,
                // equal to the size, and the stale pick is cleared.
                int position = 0;
                for (Drawer d : data) {
                    if (mSelectedDrawerId.equals(d.id())) {
                        break;
                    }
                    position++;
                }
                if (position < data.size()) {
                    mListView.setItemChecked(position, true);
                } else {
                    mSelectedDrawerId = null;
                }
            }
        } else {
            // A null or empty result also drops any earlier pick, so OK cannot report a drawer
            // that is not listed.
            mSelectedDrawerId = null;
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText(R.string.dialog_select_drawer_no_data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Drawer>> loader) {
        // Removes the adapter so the list no longer refers to the reset loader's data.
        mListView.setAdapter(null);
    }

    /**
     * Holds only the pin, the flag and the factory, so the background work keeps no reference to
     * the fragment.
     */
    private static class DrawersListLoader extends AbstractListLoader<Drawer> {

        private final ActionFactory mActionFactory;
        private final String        pinCode;
        private final boolean       autoLogon;

        public DrawersListLoader(Context context, ActionFactory factory, String pincode, boolean autoLogon) {
            super(context);
            mActionFactory = factory;
            this.pinCode = pincode;
            this.autoLogon = autoLogon;
        }

        @Override
        public List<Drawer> loadInBackground() {
            // Runs on the loader's background thread; the returned list is what onLoadFinished
            // receives.
            List<Drawer> drawers = mActionFactory.get(LoginAction.class).getDrawers(pinCode, autoLogon).exec();
            return drawers;
        }

    }

    /**
     * success is true with the chosen id after OK, or false with a null id after Cancel.
     */
    public interface Callbacks {
        void onSelectDrawerDone(boolean success, UUID drawerId);
    }
}
