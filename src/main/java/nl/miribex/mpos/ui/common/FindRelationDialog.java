/*
 * Dialog fragment that searches relations as the user types, scans a barcode or reads an NFC tag,
 * and hands the chosen relation back through the injected DialogResult callback. Keystrokes are
 * debounced by a Timer and then a main-thread Handler, and only then is an async PaymentAction
 * search started. Results and progress reach the dialog as Otto events, and it receives them only
 * between onResume and onPause. The arguments bundle from newInstance carries the request code,
 * the delete flag and caller extras, and the same bundle is returned as the result data.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Relation;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.LongRunningTaskEvent;
import nl.miribex.mpos.eventbus.NFCScanEvent;
import nl.miribex.mpos.eventbus.RelationDataReceivedEvent;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class FindRelationDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Result bundle key holding the selected relation's reservationId().
     */
    public static final String TAG_SELECTED_RELATION = "RelationString";

    private static final String TAG_REQUEST_CODE = "RequestCode";
    private static final String TAG_DELETE_ALLOWED = "DeleteAllowed";
    /**
     * Used both as the saved-state key for the search text and as an extra attached to the search
     * action.
     */
    private static final String TAG_QUERY_TEXT = "QueryText";
    /**
     * Attached to each search and read back from the result event, so a single match is
     * auto-selected only when the search was started by Enter or Done.
     */
    private static final String TAG_ENTER_DETECTED = "EnterDetected";
    private static final long DELAY_REQUEST_RELATIONS = 500L;
    /**
     * The two delays add up: a search starts about 500 + 500 = 1000 ms after the last keystroke.
     */
    private static final long DELAY_START_SEARCH = 500L;

    private static final int MSG_USER_INPUT_CHANGED = 1;

    /**
     * These fields stay null unless the target fragment provides an object graph in
     * onActivityCreated, so every later use depends on that injection.
     */
    @Inject
    ActionFactory mActionFactory;
    @Inject
    Bus mEventBus;
    @Inject
    DialogResult mCallback;

    @Inject
    Settings mSettings;

    private ListView listView;

    /**
     * Backing list shared with mAdapter; it is always cleared and refilled in place, followed by
     * notifyDataSetChanged(), so the adapter keeps seeing the same list.
     */
    private List<Relation> mData = new ArrayList<>();
    private ArrayAdapter<Relation> mAdapter;

    private EditText mEditText;
    private ProgressBar mProgressBar;

    private ImageButton mScanView;

    /**
     * When extra is given, that same bundle receives the keys and becomes the arguments. Callers
     * can put a "PaymentMethod" entry into it, and startSearch reads that entry.
     */
    public static FindRelationDialog newInstance(UUID requestCode, boolean allowDeleteRelation, Bundle extra) {
        FindRelationDialog dlg = new FindRelationDialog();
        Bundle args = (extra != null ? extra : new Bundle());
        args.putSerializable(TAG_REQUEST_CODE, requestCode);
        args.putBoolean(TAG_DELETE_ALLOWED, allowDeleteRelation);
        dlg.setArguments(args);

        return dlg;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Null root because the AlertDialog provides the container for the custom view.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_find_relation, null);

        ((TextView) customView.findViewById(R.id.dialog_title_text)).setText(R.string.tender_dialog_find_relation_title);

        listView = (ListView) customView.findViewById(R.id.lvFoundRelations);
        listView.setOnItemClickListener(this);

        // simple_list_item_1 shows each Relation through its toString().
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mData);

        listView.setAdapter(mAdapter);

        mEditText = (EditText) customView.findViewById(R.id.etFindRelation);

        mScanView = (ImageButton) customView.findViewById(R.id.camera_button);
        mProgressBar = (ProgressBar) customView.findViewById(R.id.progressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(customView)
                .setPositiveButton(R.string.common_confirm_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        // The remove button exists only when newInstance was given allowDeleteRelation; it reports
        // BUTTON_NEGATIVE with the unchanged arguments and the fragment tag.
        if (getArguments().getBoolean(TAG_DELETE_ALLOWED)) {
            builder.setNegativeButton(R.string.common_confirm_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle data = getArguments();
                    mCallback.onDialogResult(FindRelationDialog.this.getTag(), DialogInterface.BUTTON_NEGATIVE, data);
                }
            });
        }

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is not null here because DialogFragment calls onCreateDialog before
        // onCreateView.
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(true);
        // Show the soft keyboard when the dialog appears
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Injection must happen here, before mSettings is read below and before onResume registers
        // on mEventBus.
        Fragment target = getTargetFragment();

        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph) target).getObjectGraph().inject(this);
        }

        // Debounce: each text change cancels the pending timer in onTextChanged and schedules a
        // new one in afterTextChanged. When it fires, it queues a delayed Handler message that
        // starts the search with enterDetected false.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                requestTimer = new Timer();
                requestTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Drops any queued search message so only the latest input triggers a
                        // query.
                        mHandler.removeCallbacksAndMessages(null); // Just in case
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_USER_INPUT_CHANGED), DELAY_START_SEARCH);
                    }
                }, DELAY_REQUEST_RELATIONS);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (requestTimer != null) {
                    requestTimer.cancel();
                }
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter counts on the key-down only, so a key-up does not start a second search.
                boolean doSearch = (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getUnicodeChar() == '\n');
                if (doSearch) {
                    mHandler.removeCallbacksAndMessages(null); // Just in case
                    startSearch(UiUtils.toStr(mEditText), true);
                }

                // Returning true consumes the action so the IME does not also handle it.
                return doSearch;
            }
        });

        if (savedInstanceState != null) {
            // Restore UI state
            String text = savedInstanceState.getString(TAG_QUERY_TEXT);
            // The TextWatcher is already attached, so restoring the text also schedules a
            // debounced search.
            mEditText.setText(text);
        }

        final AlertDialog alertDialog = (AlertDialog) getDialog();

        // Both buttons are made non-focusable so key focus cannot move from the search field onto
        // them.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setFocusable(false);
                    button.setFocusableInTouchMode(false);
                }

                button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setFocusable(false);
                    button.setFocusableInTouchMode(false);
                }
            }
        });

        if (mScanView != null) {
            if (mSettings.getBoolean(Settings.Meta.CAMERA_ENABLED)) {
                mScanView.setVisibility(View.VISIBLE);

                // The camera button only posts an action event; any scanned code reaches this
                // dialog through the event bus.
                mScanView.setOnClickListener(v -> mEventBus.post(new ActionEvent("CameraScanCode")));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventBus.register(this);
        mEditText.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and clearing the Handler together mean no results or queued searches are
        // handled while paused.
        mEventBus.unregister(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestTimer != null) requestTimer.cancel();
        if (progressBarTimer != null) progressBarTimer.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current query; onActivityCreated restores it on recreation.
        outState.putString(TAG_QUERY_TEXT, mEditText.getText().toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Relation relation = mAdapter.getItem(position);
        returnSelectedRelation(relation);
    }

    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        // Only successful KEYDOWN-type scans count; setting the text goes through the TextWatcher,
        // so the code is searched after the debounce with enterDetected false.
        if (ev.status == 0
                && "KEYDOWN".equals(ev.barcodeType)) {

            final String code = ev.barcodeValue;

            if (code != null && mEditText != null) {
                mEditText.setText(code);
            }
        }
    }

    @Subscribe
    public void onNFCScanEvent(NFCScanEvent event) {
        String uid = SystemUtils.decodeNfcIntent(event.getNfcIntent());

        if (uid != null) {
            // An NFC uid is searched immediately, bypassing the debounce, but never auto-selects a
            // single match.
            startSearch(uid, false);
        }
    }

    @Subscribe
    public void onRelationDataReceivedEvent(RelationDataReceivedEvent ev) {
        final List<Relation> relations = ev.getRelations();

        // Any received result set replaces the current list completely.
        mData.clear();
        mData.addAll(relations);
        mAdapter.notifyDataSetChanged();

        // One result is auto-returned only for Enter-triggered searches, zero results show a
        // toast, and larger counts are just listed.
        switch (relations.size()) {
            // If repsonse is only one relation and enter was allready hit for the search: automatically return the found relation
            case 1: {
                if (ev.extra().getBoolean(TAG_ENTER_DETECTED, false)) {
                    returnSelectedRelation(relations.get(0));
                }
                break;
            }
            case 0: {
                UiUtils.showToast(getContext(), R.string.tender_dialog_find_relation_unknown);
                break;
            }
        }
    }

    @Subscribe
    public void LongRunningTaskEvent(LongRunningTaskEvent ev) {
        if (ev.isTaskStarted()) {
            startProgressBar();
        } else {
            stopProgressBar();
        }
    }

    /**
     * Adds the reservation id to the arguments bundle, so the callback also receives the request
     * code, the delete flag and the caller's extras, together with RESULT_OK.
     */
    private void returnSelectedRelation(Relation relation) {

        // Build data bundle
        Bundle data = getArguments();
        data.putString(TAG_SELECTED_RELATION, relation.reservationId());

        mCallback.onDialogResult(FindRelationDialog.this.getTag(), Activity.RESULT_OK, data);

        dismiss();
    }

    private void startSearch(String searchText, boolean enterDetected) {
        // Null or empty text clears the list instead of querying.
        if (StringUtils.isNotEmpty(searchText)) {
            Bundle extra = getArguments();

            UUID requestCode = (UUID) extra.getSerializable(TAG_REQUEST_CODE);
            // Missing payment method gives a null id to findRelations.
            PaymentMethod paymentMethod = (PaymentMethod) extra.getSerializable("PaymentMethod");

            UUID paymentMethodId = (paymentMethod != null ? paymentMethod.id() : null);

            // The enter flag set here is what onRelationDataReceivedEvent later reads through
            // ev.extra().
            mActionFactory
                    .get(PaymentAction.class)
                    .findRelations(requestCode, paymentMethodId, searchText)
                    .setExtra(TAG_QUERY_TEXT, searchText)
                    .setExtra(TAG_ENTER_DETECTED, enterDetected)
                    .execAsync();
        } else {
            // Clear listview if no searchtext was set
            mData.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    private Timer progressBarTimer;
    private Timer requestTimer;

    /**
     * Created with the fragment, so messages run on the looper of the constructing thread; this
     * lets the Timer thread hand the search back to that thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Respond to messages sent from this Handler
            if (msg.what == MSG_USER_INPUT_CHANGED) {
                startSearch(UiUtils.toStr(mEditText), false);
            }
            return true;
        }
    });

    /**
     * Showing the bar waits 100 ms, so a task that ends sooner never flashes it. The timer thread
     * has to post the visibility change to the UI thread.
     */
    private void startProgressBar() {
        if (progressBarTimer != null) progressBarTimer.cancel();
        progressBarTimer = new Timer();
        progressBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            }
        }, 100);
    }

    /**
     * Cancels a pending delayed show before hiding, so a late timer cannot re-show the bar.
     */
    private void stopProgressBar() {
        if (progressBarTimer != null) progressBarTimer.cancel();
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}
