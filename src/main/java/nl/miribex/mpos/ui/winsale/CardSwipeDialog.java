package nl.miribex.mpos.ui.winsale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.BTMagReaderFeature;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.eventbus.BTReaderStateEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.CardSwipeEvent;

/**
 * Dialog that waits for a card swipe or barcode scan. A successful read closes it. Cancelling
 * sends the dismiss action. A hidden reconnect button appears for some reader states.
 */
public class CardSwipeDialog extends DialogFragment implements DialogInterface.OnShowListener {

    private static final String TAG_TITLE = "Title";
    private static final String TAG_MESSAGE = "Message";
    private static final String TAG_DIALOG_ID = "DialogId";
    private static final String TAG_DISMISS_ACTION_ID = "DismissId";

    @Inject
    Bus mEventBus;
    @Inject
    ActionFactory mActionFactory;

    /**
     * Creates a CardSwipeDialog instance.
     *
     * @param title         The dialog title. Use null for no title.
     * @param message       The dialog message body.
     * @param dialogId      The dialog Id. This Id will be passed with the dismiss event
     * @param dismissActionId   The id of the action to send with the dialog/dismiss event. Use -1 to send no event.
     * @return              The CardSwipeDialog instance.
     */
    public static CardSwipeDialog newInstance(String title, String message, int dialogId, int dismissActionId) {
        CardSwipeDialog dialog = new CardSwipeDialog();
        Bundle args = new Bundle();
        args.putString(TAG_TITLE, title);
        args.putString(TAG_MESSAGE, message);
        args.putInt(TAG_DIALOG_ID, dialogId);
        args.putInt(TAG_DISMISS_ACTION_ID, dismissActionId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        String title = args.getString(TAG_TITLE);
        if ( title != null )
            builder.setTitle(title);
        
        builder.setMessage(args.getString(TAG_MESSAGE));

        builder.setNegativeButton(R.string.common_confirm_cancel, null);
        // Both listeners are null here; the real click handlers are set in onShow.
        builder.setPositiveButton(R.string.hc_dialog_reconnect, null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);
        // Create the Dialog object and return it
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inject fields from dagger
        Injector.inject(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // setup button onclick here so the dialog isn't dismissed automatically
        AlertDialog dlg = (AlertDialog)dialog;

        Button positiveBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // The reconnect button stays hidden until a reader state event asks for it.
        positiveBtn.setVisibility(View.GONE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the reader feature isn't available.
                BTMagReaderFeature feat = mActionFactory.getFeature(BTMagReaderFeature.class);
                if ( feat != null )
                    feat.reconnect();
            }
        });

        Button negativeBtn = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends the dismiss action before closing.
                sendDismissAction();
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; bus events posted while paused do not reach this dialog.
        mEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }


    /** ************* BUS EVENTS ************* **/

    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        // Status 0 closes the dialog via dismiss(), which does not call onCancel, so no dismiss
        // action is sent. Any other status with no dialog id (-1) leaves the message unchanged.
        if ( ev.status == 0 ) {
           dismiss();
        } else
        if ( getDialogId() != -1 ) {
            // keep dialog open until the cancel button is pressed or a valid
            // barcode string is read.
            showMessageAndActions(R.string.hc_dialog_scan_barcode_again, false);
        }
    }

    /**
     * A card swipe was read by the card reader.
     *
     * @param ev    The CardSwipeEvent containing the read status.
     */
    @Subscribe
    public void onCardSwipeEvent(CardSwipeEvent ev) {
        if ( ev.getStatus() == 0 ) {
            dismiss();
        } else
            if ( getDialogId() != -1 ) {
                // keep dialog open until the cancel button is pressed or a valid
                // card swipe string is read.
                showMessageAndActions(R.string.hc_dialog_swipe_card_again, false);
            }
    }

    /**
     * Handle state changes in the BT Mag Reader.
     *
     * @param ev    Event contains the new state and optionally a message.
     */
    @Subscribe
    public void onBTReaderStateEvent(BTReaderStateEvent ev) {
        // States 1 and 2 show the reconnect button with a fixed text; 3 and 4 append the event's
        // message; 5 restores the original message; other states are ignored.
        switch (ev.getState()) {
            case 1:
                showMessageAndActions(R.string.hc_dialog_bluetooth_unavailable, true);
                break;
            case 3:
            case 4:
                showMessageAndActions(ev.getMessage(), false);
                break;
            case 2:
                showMessageAndActions(R.string.hc_dialog_reader_unavailable, true);
                break;
            case 5:
                // The cast selects the String overload; null restores the original message and
                // hides reconnect.
                showMessageAndActions((String)null, false);
                break;
        }
    }



    @Override
    public void onCancel (DialogInterface dialog) {
        // Back press or outside touch lands here; the dismiss action is sent before closing.
        sendDismissAction();
        dismiss();
    }


    private int getDialogId() {
        // -1 when the argument is absent.
        return getArguments().getInt(TAG_DIALOG_ID, -1);
    }

    private int getDismissActionId() {
        return getArguments().getInt(TAG_DISMISS_ACTION_ID, -1);
    }

    private void sendDismissAction() {
        // Ids are wrapped as UUIDs with zero high bits; e.g. 7 becomes
        // 00000000-0000-0000-0000-000000000007. A dismiss id of -1 keeps low bits of -1, so no
        // action is sent.
        UUID dialogId = new UUID(0, getDialogId());
        UUID actionId = new UUID(0, getDismissActionId());

        // Send the dismiss action if one was given
        if ( actionId.getLeastSignificantBits() != -1 ) {
            // Sent asynchronously; the dialog closes without waiting for the result.
            mActionFactory.get(PaymentAction.class)
                    .sendClientAction(null, dialogId, actionId)
                    .execAsync();
        }
    }

    private void showMessageAndActions(int errorMsgId, boolean showButtons) {
        showMessageAndActions(getString(errorMsgId), showButtons);
    }

    /**
     * A null errorMsg shows the original message alone; otherwise errorMsg follows it after a
     * blank line. showButtons only affects the reconnect button.
     */
    private void showMessageAndActions(String errorMsg, boolean showButtons) {
        AlertDialog dialog = (AlertDialog)getDialog();

        if ( errorMsg == null ) {
            String msg = getArguments().getString(TAG_MESSAGE);
            dialog.setMessage(msg);
        } else {
            String msg = getArguments().getString(TAG_MESSAGE) + "\n\n" + errorMsg;
            dialog.setMessage(msg);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(showButtons ? View.VISIBLE : View.GONE);
    }
}
