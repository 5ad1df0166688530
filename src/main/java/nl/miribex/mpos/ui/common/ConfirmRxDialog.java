/*
 * Shows a confirm prompt through an AlertDialog.Builder and reports the chosen button as an RxJava
 * Maybe. Labels are kept in fields and are bound to buttons only when the Maybe is subscribed. The
 * positive button is always added, with the common OK string by default, while the negative and
 * neutral buttons appear only if a label was set. Cancelling emits CANCELLED, and disposing the
 * subscription dismisses the shown dialog.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.StringRes;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;

public class ConfirmRxDialog {
    private final AlertDialog.Builder builder;
    private String negativeLabel;
    private String neutralLabel;
    private String positiveLabel;

    public ConfirmRxDialog(Context context, @StringRes int msgResId) {
        this(context, context.getString(msgResId));
    }

    public ConfirmRxDialog(Context context, String msg) {
        builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        // Default positive label, replaced by either positiveButton overload.
        positiveLabel = context.getString(R.string.common_confirm_ok);
    }

    public ConfirmRxDialog negativeButton(@StringRes int labelResId) {
        negativeLabel = builder.getContext().getString(labelResId);
        return this;
    }

    public ConfirmRxDialog negativeButton(String label) {
        negativeLabel = label;
        return this;
    }

    public ConfirmRxDialog neutralButton(@StringRes int labelResId) {
        neutralLabel = builder.getContext().getString(labelResId);
        return this;
    }

    public ConfirmRxDialog neutralButton(String label) {
        neutralLabel = label;
        return this;
    }

    public ConfirmRxDialog positiveButton(@StringRes int labelResId) {
        positiveLabel = builder.getContext().getString(labelResId);
        return this;
    }

    public ConfirmRxDialog positiveButton(String label) {
        positiveLabel = label;
        return this;
    }

    public ConfirmRxDialog title(@StringRes int titleResId) {
        builder.setTitle(titleResId);
        return this;
    }

    public ConfirmRxDialog title(String title) {
        builder.setTitle(title);
        return this;
    }

    /**
     * Nothing is shown until subscription; each subscription calls builder.show and opens its own
     * dialog, stored in dialogRef for the button handlers and for disposal.
     */
    public Maybe<RxDialogChoice> show() {
        AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        return Maybe.<RxDialogChoice>create(emitter -> {
            builder.setPositiveButton(positiveLabel, (dialog, which) -> {
                emitter.onSuccess(RxDialogChoice.POSITIVE);
                dialogRef.get().dismiss();
            });
            if (null != negativeLabel) {
                builder.setNegativeButton(negativeLabel, (dialog, which) -> {
                    emitter.onSuccess(RxDialogChoice.NEGATIVE);
                    dialogRef.get().dismiss();
                });
            }
            if (null != neutralLabel) {
                builder.setNeutralButton(neutralLabel, (dialog, which) -> {
                    emitter.onSuccess(RxDialogChoice.NEUTRAL);
                    dialogRef.get().dismiss();
                });
            }
            // A back press or a touch outside cancels the dialog and yields CANCELLED; dismiss
            // after a button press does not call this listener, so only one result is emitted.
            builder.setOnCancelListener((dialog) -> emitter.onSuccess(RxDialogChoice.CANCELLED));
            dialogRef.set(builder.show());
        }).doOnDispose(() -> {
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();
            }
        });
    }
}
