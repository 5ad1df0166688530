/*
 * Shows a tutorials dialog with a title and an underlined link text, and reports the choice
 * through an RxJava Maybe. Tapping the link resolves POSITIVE. The cancel button, a back press or
 * a touch outside resolve CANCELLED, so each of these ends with a value rather than an empty
 * completion. Disposing the subscription dismisses the dialog.
 */
package nl.miribex.mpos.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;

public class TutorialsRxDialog {

	private String title;

	private final AlertDialog.Builder builder;

	public TutorialsRxDialog(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	/**
	 * The title is read when the Maybe is subscribed, not when show is called.
	 */
	public TutorialsRxDialog title(final String text) {
		title = text;

		return this;
	}

	@SuppressWarnings("unchecked")
	public Maybe<RxDialogChoice> show() {
		AtomicReference<AlertDialog> dialogRef = new AtomicReference<>();

		return Maybe.<RxDialogChoice>create(emitter -> {
			View root = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_tutorials, null);
			((TextView)root.findViewById(R.id.dialog_title_text)).setText(title);

			TextView openInBrowser = (TextView) root.findViewById(R.id.tutorials_dialog_url);
			openInBrowser.setPaintFlags(openInBrowser.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			openInBrowser.setOnClickListener(v -> {
				emitter.onSuccess(RxDialogChoice.POSITIVE);

				dialogRef.get().dismiss();
			});

			builder.setView(root);

			builder.setNegativeButton(R.string.common_confirm_cancel, (dialog, which) -> {
				emitter.onSuccess(RxDialogChoice.CANCELLED);
				dialogRef.get().dismiss();
			});

			builder.setOnCancelListener(dialog -> emitter.onSuccess(RxDialogChoice.CANCELLED));

			// The dialog is created and stored before it is shown, so the link and button handlers
			// can dismiss it.
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);

			dialogRef.set(dialog);
			dialog.show();
		}).doOnDispose(() -> {
			if (dialogRef.get() != null) {
				dialogRef.get().dismiss();
			}
		});
	}
}
