/*
 * Wraps an AlertDialog holding a single text field in an RxJava Maybe, so the caller receives the
 * button choice and the entered text as one emission. The fluent setters store title, hint, text,
 * description and the required flag on the object. show() reads them only when the Maybe is
 * subscribed, so they must be set before subscribing. Each subscription inflates a fresh view,
 * builds a dialog from the shared builder and emits one RetValue on OK, Cancel, back or an outside
 * touch. Disposing the subscription dismisses the dialog.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

/**
 * An adaption to catch the return value with an rx Maybe
 */
public class EditTextRxDialog {

    /**
     * Emitted by show(): POSITIVE with the field's text when OK is pressed, or NEGATIVE with an
     * empty string for Cancel, back or an outside touch.
     */
    public static class RetValue {
        public final RxDialogChoice choice;
        public final String stringValue;

        RetValue(RxDialogChoice choice, String value) {
            this.choice = choice;
            this.stringValue = value;
        }
    }

    private final AlertDialog.Builder builder;
    private String hint;
    private String text;
    private String title;
    private String description;
    private Boolean required;


    /**
     * Assigned in the on-show listener, because AlertDialog creates its buttons only when shown.
     * It is null before then, which is why enableActionButton checks it.
     */
    Button positiveBtn;

    public EditTextRxDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public EditTextRxDialog hint(String hint) {
        this.hint = hint;
        return this;
    }

    public EditTextRxDialog text(String value) {
        this.text = value;
        return this;
    }

    public EditTextRxDialog title(String title) {
        this.title = title;
        return this;
    }

    public EditTextRxDialog description(String description) {
        this.description = description;
        return this;
    }

    public EditTextRxDialog required(Boolean required) {
        this.required = required;
        return this;
    }

    public Maybe<RetValue> show() {

        // Lets the button handlers and the dispose action reach a dialog that is only created
        // later, inside the subscription.
        AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();

        return Maybe.<RetValue>create(emitter -> {
            View dialog_view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_take_note,
                    null);

            ((TextView) dialog_view.findViewById(R.id.dialog_title_text)).setText(title);

            EditText editText = (EditText) dialog_view.findViewById(R.id.etTakeNoteEdit);
            // The initial text is set before the watcher is attached, so it does not trigger the
            // watcher. The on-show listener sets the starting enabled state instead.
            editText.setText(text);

            if (required) {
                editText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Toggles only on a change of state: typing the first character into an
                        // empty field enables OK, and deleting the last one disables it.
                        if (positiveBtn.isEnabled() && s.toString().isEmpty()) {
                            enableActionButton(false);
                        } else if (!positiveBtn.isEnabled() && !s.toString().isEmpty()) {
                            enableActionButton(true);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            TextView hintText = (TextView) dialog_view.findViewById(R.id.dialog_hint_text);
            hintText.setText(hint);

            // The description view stays in its layout state unless a non-empty description was
            // given.
            if(description != null && !description.isEmpty()) {
                TextView descriptionText = (TextView) dialog_view.findViewById(R.id.dialog_description_text);
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(description);
            }

            builder.setView(dialog_view);
            // The button is created here with no listener. Its real click handler is installed on
            // show and replaces the dialog's default one, so that handler both emits the text and
            // dismisses the dialog.
            builder.setPositiveButton(R.string.common_confirm_ok, null);
            builder.setNegativeButton(R.string.common_confirm_cancel, (dialog, id) -> {
                emitter.onSuccess(new RetValue(RxDialogChoice.NEGATIVE, ""));
                dialogRef.get().dismiss();
            });
            // Back and outside touches (enabled below) cancel the dialog and emit NEGATIVE with
            // empty text.
            builder.setOnCancelListener(dialogInterface -> emitter.onSuccess(new RetValue(RxDialogChoice.NEGATIVE, "")));

            AlertDialog dialog = builder.create();
            // The buttons exist only once the dialog is shown. So the OK button is fetched here,
            // disabled if required and the starting text is empty, and given its emitting handler.
            dialog.setOnShowListener(dialog1 -> {
                positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                if (required) {
                    if (UiUtils.toStr(editText).isEmpty()) {
                        enableActionButton(false);
                    }
                }

                positiveBtn.setOnClickListener(view -> {
                    emitter.onSuccess(new RetValue(RxDialogChoice.POSITIVE, UiUtils.toStr(editText)));
                    dialogRef.get().dismiss();
                });
            });
            // Asks for the soft keyboard to be visible when the dialog's window gets focus.
            Window window = dialog.getWindow();
            if(window!=null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            dialog.setCanceledOnTouchOutside(true);


            // Must be set before show(), so the handlers registered above find the dialog when
            // they fire.
            dialogRef.set(dialog);

            dialog.show();
        }).doOnDispose(() -> {
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
            }
        });
    }

    final void enableActionButton(boolean value){
        if(positiveBtn !=null)
            positiveBtn.setEnabled(value);
    };
}
