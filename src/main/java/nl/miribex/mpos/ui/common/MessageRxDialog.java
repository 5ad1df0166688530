/*
 * Shows a message near the bottom of the screen as an RxJava Maybe that only ever completes. It
 * never calls onSuccess, so the Maybe only says that the message was closed, by the button or by a
 * cancel. Each subscription builds and shows a new AlertDialog from the shared builder. Disposing
 * the subscription dismisses that dialog through setCancellable.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Generic dialog for displaying a nice looking message
 */
public class MessageRxDialog {

    private final String message;
    private final AlertDialog.Builder builder;

    /**
     * The resource is resolved to text here, at construction time.
     */
    public MessageRxDialog(@NonNull Context context, int msgResId) {
        this(context, context.getString(msgResId));
    }

    public MessageRxDialog(@NonNull Context context, String msg) {
        builder = new AlertDialog.Builder(context);
        message = msg;
    }

    public Maybe<RxDialogChoice> show() {
        final AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();
        return Maybe.<RxDialogChoice>create(e -> {
            View root = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_message, null);
            TextView tv = (TextView) root.findViewById(R.id.message_text);
            tv.setText(message);
            Button btn = (Button) root.findViewById(R.id.message_btn);
            btn.setOnClickListener(v -> {
                // Completion is signalled before dismissing, so subscribers learn of the close
                // first.
                e.onComplete();
                dialogRef.get().dismiss();
            });

            builder.setView(root);
            builder.setOnCancelListener(dialogInterface -> {
                e.onComplete();
                dialogRef.get().dismiss();
            });
            
            // create rather than show, so the window can be positioned and undimmed before it
            // appears.
            AlertDialog dialog = builder.create();
            //Get the window of the dialog
            Window window = dialog.getWindow();
            // When getWindow returns null, the dialog is shown at its default position and with
            // the dim.
            if (window != null) {
                // Set the dialog on the bottom
                window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                // 100 dp up from the bottom edge, because gravity is BOTTOM.
                lp.y = UiUtils.convertDip2Pixels(builder.getContext(), 100);
                window.setAttributes(lp);
                // Remove the dim
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            dialogRef.set(dialog);
            // Disposing the subscription dismisses the dialog.
            e.setCancellable(dialog::dismiss);
            dialog.show();
        });
    }
}
