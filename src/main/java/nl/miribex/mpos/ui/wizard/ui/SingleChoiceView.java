/*
 * Wraps a wizard SingleChoicePage in a vertical, padded layout that shows the page title, an
 * optional hint about how many items may be chosen, and a single-choice list of the page's
 * choices. A click writes the item's value into the page and notifies listeners only when the
 * value changes. A posted task then checks the list row whose value equals the page's current
 * value, so an earlier selection shows again when the view is rebuilt.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.wizard.model.ChoicePageItem;
import nl.miribex.mpos.ui.wizard.model.SingleChoicePage;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;

@SuppressLint("ViewConstructor")
public class SingleChoiceView<T extends Serializable> extends LinearLayout {
	/**
	 * Hint line under the title; setValueHint either fills it in and shows it, or hides it.
	 */
	private final TextView minMaxValueText;

	public SingleChoiceView(final Context context, final SingleChoicePage<T> page) {
		super(context);

		View dialogView = LayoutInflater.from(context).inflate(R.layout.wizard_list_view_page_phone, this, true);

		setOrientation(LinearLayout.VERTICAL);

		// Tablet dialogs can use larger padding
		int padding = UiUtils.convertDip2Pixels(context, UiUtils.isTablet(context) ? 16 : 8);
		setPadding(padding, 0, padding, 0);

		TextView titleText = (TextView) dialogView.findViewById(android.R.id.title);
		titleText.setText(page.getTitleText());

		//
		// There can be a hint about min and max number of items required or allowed for this choice
		//
		this.minMaxValueText = (TextView) dialogView.findViewById(R.id.min_max_hint);
		// A single choice means exactly one item, so (1, 1) selects the combined min/max hint
		// text, while (0, 0) hides the hint line.
		if (page.hasValueHint()) {
			setValueHint(1, 1);
		} else {
			setValueHint(0, 0);
		}

		final ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final List<ChoicePageItem<T>> choices = page.getChoices();

		ArrayAdapter<ChoicePageItem<T>> adapter = new ArrayAdapter<>(
				context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, choices);

		listView.setAdapter(adapter);
		// ObjectUtils.notEqual accepts null on either side, so the first pick on a page with no
		// value is stored, while re-clicking the chosen item triggers no extra notifyDataChanged.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			ChoicePageItem<T> item = choices.get(position);
			if (ObjectUtils.notEqual(page.getValue(), item.getValue())) {
				page.setValue(item.getValue());
				page.notifyDataChanged();
			}
		});

		//
		// Set the current selected choice
		//
		new Handler().post(() -> {
			// Runs later on the thread's message queue rather than inside the constructor; a null
			// page value leaves every row unchecked.
			T selected = page.getValue();
			if (selected == null) {
				return;
			}
			// Matching goes through page.getValueAt, not the choices list, and the loop does not
			// stop at the first match, so with duplicates the last matching row ends up checked.
			for (int i = 0; i < page.getCount(); i++) {
				T pageItemValue = page.getValueAt(i);
				if (selected.equals(pageItemValue)) {
					listView.setItemChecked(i, true);
				}
			}
		});
	}

	/**
	 * Picks one of three format strings by which bounds are positive, e.g. (1, 1) formats both
	 * numbers into the min/max text, (2, 0) uses only the minimum text, and (0, 0) or negative
	 * values hide the line.
	 */
	private void setValueHint(final int min, final int max) {

		if (min > 0 && max > 0) {
			String fmt = getResources().getString(R.string.dialog_option_min_max_hint);
			minMaxValueText.setText(String.format(Locale.US, fmt, min, max));
			minMaxValueText.setVisibility(VISIBLE);

		} else if (min > 0) {
			String fmt = getResources().getString(R.string.dialog_option_min_hint);
			minMaxValueText.setText(String.format(Locale.US, fmt, min));
			minMaxValueText.setVisibility(VISIBLE);

		} else if (max > 0) {
			String fmt = getResources().getString(R.string.dialog_option_max_hint);
			minMaxValueText.setText(String.format(Locale.US, fmt, max));
			minMaxValueText.setVisibility(VISIBLE);

		} else {
			minMaxValueText.setVisibility(GONE);
		}
	}
}
