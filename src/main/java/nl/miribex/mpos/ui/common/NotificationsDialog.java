/*
 * Shows the notifications given to newInstance in a list inside an AlertDialog and reports each
 * choice through the DialogResult injected from the target fragment's object graph. The list
 * travels in the arguments Bundle, and that same Bundle is the result payload: sendResult writes
 * the chosen value into it and passes the whole Bundle, so the caller's extras come back too.
 * Results can only be delivered when the target fragment implements HasObjectGraph, since that is
 * the only source of mCallback.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.NotificationAction;
import com.zalteto.epos.services.data.ServerNotification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

/**
 * List of the server's notifications. Each row can be removed or can run one of its actions;
 * "clear all" removes them all. Each choice goes to the injected DialogResult under its own tag
 * (DlgRemoveNotification with EXTRA_MESSAGE, DlgNotificationAction with EXTRA_MESSAGE_ACTION_ID,
 * DlgClearAllNotifications), together with the caller's extras.
 */
public class NotificationsDialog extends DialogFragment {
    /**
     * The three result tags go as the first argument of onDialogResult; the receiver tells the
     * choices apart by them.
     */
    public static final String DIALOG_REMOVE_NOTIFICATION = "DlgRemoveNotification";
    public static final String DIALOG_CLEAR_ALL_NOTIFICATIONS = "DlgClearAllNotifications";
    public static final String DIALOG_NOTIFICATION_ACTION = "DlgNotificationAction";
    /**
     * Keys under which the removed notification or the chosen action id is put into the result
     * Bundle.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE_ACTION_ID = "EXTRA_MESSAGE_ACTION_ID";

    /**
     * Arguments key for the notification list, stored as a serializable ArrayList.
     */
    private static final String TAG_NOTIFICATIONS = "Notifications";

    /**
     * Set in onActivityCreated; every sendResult call goes through it.
     */
    @Inject
    DialogResult mCallback;

    /**
     * Kept as a field so the clear-all button empties the same adapter the list shows.
     */
    private ArrayAdapter<ServerNotification> mAdapter;

    /**
     * The caller's extra Bundle itself becomes the arguments, so its keys come back with every
     * result. The list is copied into an ArrayList because putSerializable needs a Serializable
     * and List is not one; a null list throws here.
     */
    public static NotificationsDialog newInstance(List<ServerNotification> notifications, Bundle extra) {
        NotificationsDialog dlg = new NotificationsDialog();
        Bundle args = (extra != null ? extra : new Bundle());
        args.putSerializable(TAG_NOTIFICATIONS, new ArrayList<>(notifications));
        dlg.setArguments(args);
        return dlg;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog attaches the view itself, hence the lint
        // suppression.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_notifications, null);
        ((TextView) v.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_notifications_title);
        ListView listView = (ListView) v.findViewById(R.id.items_list);
        // The empty view shows whenever the adapter has no rows, also after removing or clearing
        // them all.
        listView.setEmptyView(v.findViewById(R.id.empty_view));

        // Unchecked cast back from the Serializable stored by newInstance.
        List<ServerNotification> notifications = (List<ServerNotification>) getArguments().getSerializable(TAG_NOTIFICATIONS);
        // Layout id 0 because getView inflates item_notification itself rather than using
        // ArrayAdapter's default text row.
        mAdapter = new ArrayAdapter<ServerNotification>(getActivity(), 0, notifications) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call and convertView is ignored, so the action
                // buttons added below never pile up on a reused row.
                View row = LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);
                ServerNotification notification = getItem(position);
                ((TextView) row.findViewById(R.id.notification_title)).setText(notification.title);
                ((TextView) row.findViewById(R.id.notification_text)).setText(notification.text);
                row.findViewById(R.id.notification_remove).setOnClickListener(view -> {
                    // The adapter's own remove drops the notification from its list and refreshes
                    // it; the dialog stays open for more choices.
                    remove(notification);
                    // The removed notification object is sent under EXTRA_MESSAGE so the receiver
                    // knows which one to drop.
                    sendResult(DIALOG_REMOVE_NOTIFICATION, EXTRA_MESSAGE, notification);
                });
                ViewGroup actions = (ViewGroup) row.findViewById(R.id.notification_actions);
                // Notifications without actions show only the remove control.
                if (notification.actions != null) {
                    for (NotificationAction action : notification.actions) {
                        Button button = new Button(getContext());
                        button.setText(action.title);
                        // Unlike removal, running an action sends its action id and closes the
                        // dialog.
                        button.setOnClickListener(view -> {
                            sendResult(DIALOG_NOTIFICATION_ACTION, EXTRA_MESSAGE_ACTION_ID, action.action);
                            dismiss();
                        });
                        actions.addView(button);
                    }
                }
                return row;
            }
        };
        listView.setAdapter(mAdapter);

        // Clear all empties the adapter before reporting, and the dialog then closes as for any
        // AlertDialog button; the close button sends no result.
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNegativeButton(R.string.dialog_notifications_clear_all, (dialog, which) -> {
                    mAdapter.clear();
                    sendResult(DIALOG_CLEAR_ALL_NOTIFICATIONS, null, null);
                })
                .setPositiveButton(R.string.common_confirm_close, null)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Injection waits for onActivityCreated and uses the target fragment's graph, so callers
        // set the target with setTargetFragment before showing.
        Fragment target = getTargetFragment();
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph) target).getObjectGraph().inject(this);
        }
    }

    /**
     * Writes into the arguments Bundle itself, so a key set by an earlier result (EXTRA_MESSAGE
     * after a removal) is still present in later results. With key null, as for clear all, the
     * Bundle goes out with only what it already holds.
     */
    private void sendResult(String tag, String key, Serializable value) {
        Bundle data = getArguments();
        if (key != null) {
            data.putSerializable(key, value);
        }
        mCallback.onDialogResult(tag, Activity.RESULT_OK, data);
    }
}
