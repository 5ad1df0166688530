package nl.miribex.mpos.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalteto.epos.services.data.FiscalCode;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;

/**
 * Wraps an AlertDialog in a Maybe. Dependencies are injected from the owner activity's object
 * graph when subscribed.
 */
public class FiscalCodesRxDialog {
    /**
     * fiscalCodeDataObject is non-null only when choice is POSITIVE.
     */
    public static class RetValue {
        public final RxDialogChoice choice;
        public final FiscalCode fiscalCodeDataObject;

        RetValue(RxDialogChoice choice, FiscalCode fiscalCodeDataObject) {
            this.choice = choice;
            this.fiscalCodeDataObject = fiscalCodeDataObject;
        }
    }

    private final Activity ownerActivity;

    @Inject
    Bus eventBus;

    @Inject
    Settings settings;

    private final AlertDialog.Builder builder;
    private final FiscalCode fiscalCodeDataObject;

    private TextView dialogTitle;
    private EditText privateCodeEditText;
    private EditText lotteryCodeEditText;

    private ImageButton privateCodeScanButton;
    private ImageButton lotteryCodeScanButton;

    private EditText currentBarcodeScanField;

    public FiscalCodesRxDialog(Activity ownerActivity, FiscalCode fiscalCodeDataObject) {
        this.ownerActivity = ownerActivity;
        builder = new AlertDialog.Builder(ownerActivity);
        this.fiscalCodeDataObject = fiscalCodeDataObject;
    }

    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        if (ev.status == 0
                && "KEYDOWN".equals(ev.barcodeType)) {
            final String code = ev.barcodeValue;
            if (code != null) {
                onBarcodeScan(code);
            }
        }
    }


    /**
     * The Maybe is cold: every subscription builds a new view and dialog in its own instance.
     * Tapping outside only dismisses, which completes the Maybe empty. After a button's onSuccess,
     * the onComplete from dismiss has no effect.
     */
    public Maybe<RetValue> show() {
        return Maybe.defer(() -> new FiscalCodesRxDialog(ownerActivity, fiscalCodeDataObject).showOnce());
    }

    private Maybe<RetValue> showOnce() {
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        return Maybe.<RetValue>create(emitter -> {
            // inject owner activity's object graph
            if (ownerActivity instanceof HasObjectGraph) {
                ((HasObjectGraph) ownerActivity).getObjectGraph().inject(FiscalCodesRxDialog.this);
            } else {
                // An exception thrown inside Maybe.create reaches the subscriber as onError.
                throw new IllegalStateException("Owner activity doesn't provides the required dependencies");
            }

            //noinspection InflaterParams
            View inflater = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_fiscal_codes, null);

            dialogTitle = inflater.findViewById(R.id.dialog_title_text);
            privateCodeEditText = inflater.findViewById(R.id.private_code_edit_text);
            lotteryCodeEditText = inflater.findViewById(R.id.lottery_code_edit_text);
            privateCodeScanButton = inflater.findViewById(R.id.private_code_camera_button);
            lotteryCodeScanButton = inflater.findViewById(R.id.lottery_code_camera_button);

            setDialogTitle();
            initFiscalCodeData();
            setFocus();
            enableKeyboard();
            setCameraButtonListeners();

            builder.setView(inflater);

            builder.setPositiveButton(R.string.common_confirm_ok, (dialog, which) -> {
                    // emit result and complete observable, even though the observable otherwise would get disposed and unsubscribed
                emitter.onSuccess(new RetValue(RxDialogChoice.POSITIVE, buildFiscalCodeDataObject()));
                AlertDialog dlg = dialogRef.get();
                    // Extra: need to dismissed dialog here or return to parent class and manage dialog there !
                dlg.dismiss();
            });

            builder.setNegativeButton(R.string.common_confirm_cancel, (dialog, which) -> {
                // emit result and complete observable, even though the observable otherwise would get disposed and unsubscribed
                emitter.onSuccess(new RetValue(RxDialogChoice.NEGATIVE, null));

                AlertDialog dlg = dialogRef.get();
                    // Extra: need to dismissed dialog here or return to parent class and manage dialog there !
                dlg.dismiss();
            });

            AlertDialog dialog = builder.create();

            dialog.setOnShowListener(dlg -> {
                // The bus is registered while shown and unregistered on dismiss, so scans reach
                // this dialog only while visible.
                this.eventBus.register(this);
            });

            dialog.setOnDismissListener(dlg -> {
                this.eventBus.unregister(this);
                emitter.onComplete();
            });

            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // Set before show so both button handlers and doOnDispose can reach the dialog.
            // Disposing the subscription dismisses it.
            dialogRef.set(dialog);
            dialog.show();
        }).doOnDispose(() -> {
            // unsubscribe - emitter disposed
            AlertDialog dlg = dialogRef.get();
            if (dlg != null) {
                dlg.dismiss();
            }
        });
    }

    private void setDialogTitle() {
        dialogTitle.setText(R.string.fiscal_code_dialog_title);
    }

    /**
     * Sets the fiscal code data passed to this dialog to the corresponding EditText fields.
     */
    private void initFiscalCodeData() {
        privateCodeEditText.setText(fiscalCodeDataObject.getPrivateCode());
        lotteryCodeEditText.setText(fiscalCodeDataObject.getLotteryCode());
    }

    /**
     * Sets the focus on last edited EditText field if it's barcode has been scanned.
     * Otherwise sets focus to the private code EditText field.
     * Places the cursor at the end of the edit text field content.
     */
    private void setFocus() {
        EditText editTextFieldToFocus = currentBarcodeScanField;
        if (editTextFieldToFocus == null) {
            editTextFieldToFocus = privateCodeEditText;
        }

        final EditText text = editTextFieldToFocus;

        // The 100 ms delay lets the soft keyboard settle before focus is forced.
        new Handler().postDelayed(() -> {
            // Need to wait for a while before forcing focus to EditText,
            // due to soft keyboard stealing the focus
            text.requestFocus();
            text.setSelection(text.getText().length()); // position cursor at end of line
        }, 100);
    }

    /**
     * Forces soft keyboard to be shown.
     */
    private void enableKeyboard() {
        InputMethodManager imm = (InputMethodManager)builder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so it opens the keyboard only if it is
        // currently hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Sets the listener to handle click on barcode scan button for each field.
     */
    private void setCameraButtonListeners() {
        final boolean isCameraEnabled = settings.getBoolean(Settings.Meta.CAMERA_ENABLED);
        setButtonListener(privateCodeScanButton, privateCodeEditText, isCameraEnabled);
        setButtonListener(lotteryCodeScanButton, lotteryCodeEditText, isCameraEnabled);
    }

    private void setButtonListener(ImageButton button, EditText editTextField, boolean isCameraEnabled) {
        if (button != null && isCameraEnabled) {
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(v -> {
                // Once a camera button is pressed, every later scan goes to that field until
                // another camera button is pressed.
                FiscalCodesRxDialog.this.currentBarcodeScanField = editTextField;
                eventBus.post(new ActionEvent("CameraScanCode"));
            });
        }
    }

    /**
     * Sets the scanned barcode value to the EditText field corresponding to pressed deviceScanButton,
     * or to the private code field if no scan button was pressed.
     * Sets focus to this EditText field.
     */
    private void onBarcodeScan(String code) {
        // Replaces the field's whole content rather than appending.
        EditText field = currentBarcodeScanField != null ? currentBarcodeScanField : privateCodeEditText;
        field.setText(code);
        setFocus();
    }

    /**
     * Fields are read as typed, so an empty field yields "" rather than null.
     */
    private FiscalCode buildFiscalCodeDataObject() {
        return new FiscalCode.Builder().privateCode(privateCodeEditText.getText().toString())
                .lotteryCode(lotteryCodeEditText.getText().toString())
                .build();
    }}
