/*
 * Shows a titled text field bound to a TextPage. The field starts with the text stored in the
 * page's data, and every edit is written back to that data and followed by notifyDataChanged, so
 * the page always holds what is on screen. Subclasses change the keyboard through the setInputType
 * hook.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.wizard.model.Page;
import nl.miribex.mpos.ui.wizard.model.TextPage;
import nl.miribex.mpos.utils.UiUtils;

@SuppressLint("ViewConstructor")
public class TextPageView extends LinearLayout {
	private final TextPage mPage;

	protected EditText mEditTextInput;

	public TextPageView(final Context context, final Page page) {
		super(context);

		// Fails with a ClassCastException when a Page that is not a TextPage is passed in.
		mPage = (TextPage) page;
		View dialogView = LayoutInflater.from(context).inflate(R.layout.wizard_edittext_page, this, true);

		setOrientation(LinearLayout.VERTICAL);

		int paddingPx = UiUtils.convertDip2Pixels(context, 16);
		setPadding(paddingPx, 0, paddingPx, 0);

		TextView titleText = (TextView) dialogView.findViewById(android.R.id.title);
		titleText.setText(mPage.getTitleText());

		mEditTextInput = (EditText) dialogView.findViewById(R.id.editTextInput);

		// The page keeps its text under the "_" key
		mEditTextInput.setText(mPage.getData().getString("_"));
		// The listener is added after the initial setText, so loading the saved text does not
		// write it back or notify the page.
		mEditTextInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// No operation required
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// No operation required
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Runs after every single edit, including deletes that leave an empty string; a
				// null editable stores null under the key.
				mPage.getData().putString("_", (editable != null) ? editable.toString() : null);
				mPage.notifyDataChanged();
			}
		});
		// Called last, once the field exists; an override runs before the subclass's own field
		// initializers, so it must not rely on them.
		setInputType();
	}

	protected void setInputType() {
		mEditTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
	}
}
