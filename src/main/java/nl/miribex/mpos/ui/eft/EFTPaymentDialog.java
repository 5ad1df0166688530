/*
 * Shows payment-terminal prompts in a dialog that cannot be dismissed, and turns the user's taps
 * and typed input into a stream of events for a presenter. When the activity is created, it
 * extends the target fragment's object graph with DialogModule, which offers the dialog itself as
 * the EFTPaymentView, and injects the presenter and settings. Lifecycle callbacks are then passed
 * on to the presenter. The presenter drives the screen through updateUI, which picks the widgets
 * to show from the message's request kind, and reads user actions from getUIEvents.
 */
package nl.miribex.mpos.ui.eft;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.EFTClientMessage.ClientMessageAction;

import dagger.ObjectGraph;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class EFTPaymentDialog extends DialogFragment implements EFTPaymentView, DialogInterface.OnKeyListener {

    public static final int SUCCESS = 0, FAILURE = 1, TIMEOUT = 2;
    public static final String TAG_RESULT_CODE = "EFTResultCode";
    public static final String TAG_TEXT_MESSAGE = "EFTTextMessage";
    public enum EFTFunctions {PAYMENT, TOP_UP, TOP_UP_COMMIT, RETRY}
    /**
     * Built in onActivityCreated, so getUIEvents returns null if it is called before then.
     */
    private Observable<Event<String>> actionObservable;
    private ObjectGraph mDialogObjectGraph;
    private TextView titleText;
    private TextView messageText;
    private EditText editText;
    /**
     * Assigned only when something subscribes to actionObservable; when called, it emits an Event
     * that carries the clicked view's id.
     */
    private View.OnClickListener onClickListener;
    private ImageButton mScanView;
    private ImageView QRCodeView;
    private ListView actionList;
    @Inject EFTPaymentPresenter mPresenter;
    @Inject Settings mSettings;

    public static EFTPaymentDialog newInstance(Bundle extra) {
        EFTPaymentDialog dialog = new EFTPaymentDialog();
        dialog.setArguments(extra);
        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_client_message_ui, null);
        titleText = view.findViewById(R.id.dialog_title_text);
        messageText = view.findViewById(R.id.eft_message_text);
        editText = view.findViewById(R.id.eft_edit_text);
        actionList = view.findViewById(R.id.eft_action_list);
        QRCodeView = view.findViewById(R.id.eft_qr_code);
        titleText.setText(R.string.tender_dialog_client_message_title);
        messageText.setText(R.string.tender_dialog_client_message_status);
        mScanView = view.findViewById(R.id.camera_button);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(this);
        builder.setView(view);
        // Keeps DialogFragment from closing on back or an outside touch; onKey also catches the
        // back key so that it can show a toast.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment target = getTargetFragment();
        // The target fragment must supply the parent graph, because without it nothing can be
        // injected, so this fails at once rather than later on a null presenter.
        if (!(target instanceof HasObjectGraph)) {
            throw new IllegalStateException("The owner must implement the HasObjectGraph interface");
        }

        // plus() builds a child graph that adds DialogModule, letting the presenter receive this
        // dialog as its view; inject fills mPresenter and mSettings before the restore step below
        // uses them.
        mDialogObjectGraph = ((HasObjectGraph) target).getObjectGraph().plus(new DialogModule(this));
        mDialogObjectGraph.inject(this);

        // Create the UI event Observable
        actionObservable = Observable.create(emitter -> {
            actionList.setOnItemClickListener((parent, view, position, id) -> {
                // Tapping the third row with " 1234 " typed emits Event(2, "1234"); an empty field
                // gives an empty code.
                String code = StringUtils.trimToEmpty(editText.getText().toString());
                emitter.onNext(new Event<>(position, code));
            });
            editText.setOnEditorActionListener((v, actionId, event) -> {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getUnicodeChar() == '\n')) {
                    // The value -1 marks a submission from the keyboard, which keeps it apart from
                    // list positions, since those start at 0. It fires on the IME Done action or
                    // on an Enter key-down.
                    emitter.onNext(new Event<>(-1, UiUtils.toStr(editText)));
                    return true;
                }
                return false;
            });
            onClickListener = v -> emitter.onNext(new Event<>(v.getId()));
            mScanView.setOnClickListener(v -> {
                // The camera button emits only the scan action id, with no text.
                emitter.onNext(new Event<>(R.id.action_camera_scan));
            });
        });

        // Restore the previous state if the Presenter needs this
        if (savedInstanceState != null) {
            mPresenter.onRestoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
        // Sets the key listener again on the dialog that now exists, in addition to the one set
        // through the builder.
        getDialog().setOnKeyListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPresenter.onSaveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the child graph; it is rebuilt only when onActivityCreated runs again.
        mDialogObjectGraph = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // A back key-down falls through, but since the dialog is not cancelable it does not close
        // it; the matching key-up shows the toast once per press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled()) {
            // Signal Android that we handled this event
            UiUtils.showToast(getActivity(), R.string.tender_dialog_eft_back_disabled);
            return true;
        }
        return false;
    }

    @Override
    public Observable<Event<String>> getUIEvents() {
        return actionObservable;
    }

    @Override
    public void showPopupMessage(int textId) {
        UiUtils.showToast(getActivity(), textId);
    }

    @Override
    public void showPopupMessage(String message) {
        UiUtils.showToast(getActivity(), message);
    }

    @Override
    public void updateUI(EFTClientMessage cMsg, int timeout) {
        if (cMsg == null) {
            // A null message still refreshes the status text and the countdown, falling back to
            // the default status string.
            showMessage(null, timeout);
        } else {
            // Add a title if provided
            switch (cMsg.requestKind()) {
                case "legacy":
                    showOptionalTitle(cMsg);
                    showMessage(cMsg.messageBody(), timeout);
                    showOptionalEditText(false);
                    showOptionalActionList(cMsg);
                    showOptionalQRCode(cMsg);
                    setInputType(cMsg.showInputValue());
                    break;
                case "card":
                    showOptionalTitle(cMsg);
                    showMessage(cMsg.messageBody(), timeout);
                    showOptionalEditText(true);
                    showOptionalActionList(cMsg);
                    setInputType(cMsg.showInputValue());
                    break;
            }
        }
    }

    private void showMessage(String message, int timeout) {
        message = StringUtils.defaultIfBlank(message, getString(R.string.tender_dialog_client_message_status));
        // The countdown is appended only when the timeout lies between 1 and one below the
        // threshold; for example, with a timeout of 30 under the threshold, a second line with 30
        // formatted into the timeout string is added.
        if (timeout > 0 && timeout < Config.EFT_IDLE_TIMER_THRESHOLD) {
            message += '\n' + String.format(Locale.US, getString(R.string.tender_dialog_eft_timeout), timeout);
            messageText.setText(message);
        } else {
            messageText.setText(message);
        }
    }

    @Override
    public void setCameraScanCode(String scanCode) {
        if (editText != null && scanCode != null) {
            editText.setText(scanCode);
        }
    }

    private void showOptionalActionList(EFTClientMessage clientMessage) {
        // The cast holds because only this method ever sets the list's adapter.
        ArrayAdapter<ClientMessageAction> adapter = (ArrayAdapter<ClientMessageAction>) actionList.getAdapter();
        List<ClientMessageAction> clientMessageActions = clientMessage.actions();
        if (clientMessageActions != null && clientMessageActions.size() > 0) {
            if (adapter == null) {
                // A copy is used because ArrayAdapter changes its backing list, and the later
                // clear() would otherwise empty the message's own list.
                List<ClientMessageAction> actions = new ArrayList<>();
                actions.addAll(clientMessage.actions());
                adapter = new ArrayAdapter<>(getActivity(), R.layout.item_tender_client_message_dialog, actions);
                actionList.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addAll(clientMessage.actions());
            }
        } else {
            if (adapter != null) {
                // A null or empty action list removes any rows left from an earlier message.
                adapter.clear();
            }
        }
    }

    private void showOptionalEditText(boolean value) {
        editText.setVisibility(value ? View.VISIBLE : View.GONE);
        // The scan button appears only while the input field is shown and the camera setting is
        // enabled.
        mScanView.setVisibility(value == true && mSettings.getBoolean(Settings.Meta.CAMERA_ENABLED) ? View.VISIBLE : View.GONE);
        if (value) {
            // Clears input from a previous prompt before focusing, so that text typed earlier is
            // not sent again.
            editText.setText("");
            editText.requestFocus();
        }
    }

    private void showOptionalQRCode(EFTClientMessage clientMessage) {
        byte[] blob = clientMessage.image();
        // With no image bytes, the view is left as it was, including any image shown before.
        if (blob != null && blob.length > 0) {
            // decodeByteArray returns null for bytes it cannot decode, which leaves the view blank
            // but visible.
            Bitmap bm = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            QRCodeView.setImageBitmap(bm);
            QRCodeView.setVisibility(View.VISIBLE);
        }
    }

    private void showOptionalTitle(EFTClientMessage clientMessage) {
        String title = clientMessage.caption();
        // An empty caption keeps the current title, which starts as the default set in
        // onCreateDialog.
        if (StringUtils.isNotEmpty(title)) {
            titleText.setText(title);
        }
    }

    private void setInputType(boolean value) {
        // When showInputValue is false, the field masks the typed text as a password.
        if (value) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Dagger module for the child graph, offering the dialog it wraps as the EFTPaymentView.
     */
    static class DialogModule {
        private final EFTPaymentDialog mDialog;
        DialogModule(EFTPaymentDialog dialog) {
            mDialog = dialog;
        }

        EFTPaymentView provideEFTPaymentView() {
            return mDialog;
        }
    }
}
