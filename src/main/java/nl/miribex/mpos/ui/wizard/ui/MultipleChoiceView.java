/*
 * Shows a wizard page whose list lets the user check any number of choices, with a hint about the
 * allowed minimum and maximum. The constructor inflates the layout, picks the hint from the page's
 * min and max, then calls initListView, which subclasses may override. On each click, the default
 * list rebuilds the page's whole value list from the ListView's checked positions. It restores
 * earlier selections on a later looper pass.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.wizard.model.ChoicePageItem;
import nl.miribex.mpos.ui.wizard.model.MultipleChoicePage;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Displays a ListView view with multiple choices (may select more than one item).
 */
@SuppressLint("ViewConstructor")
public class MultipleChoiceView<T extends Serializable> extends LinearLayout {

    private final TextView minMaxValueText;

    public MultipleChoiceView(Context context, MultipleChoicePage<T> page) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.wizard_list_view_page_phone, this, true);
        setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.convertDip2Pixels(context, UiUtils.isTablet(context) ? 16 : 8);
        setPadding(padding, 0, padding, 0);
        TextView titleText = (TextView) rootView.findViewById(android.R.id.title);
        titleText.setText(page.getTitleText());
        minMaxValueText = (TextView) rootView.findViewById(R.id.min_max_hint);
        // Only non-negative limits give a hint. Min 0 and max 3 takes the second branch and shows
        // the max-only hint, and min 2 and max 0 takes the third and shows the min-only hint. A
        // negative value matches no branch and leaves the hint view as inflated.
        int min = page.getMinExtraOptions();
        int max = page.getMaxExtraOptions();
        if (min == 0 && max == 0) {
            setValueHint(0, 0);
        } else if (min >= 0 && max > 0) {
            setValueHint(min, max);
        } else if (min > 0 && max == 0) {
            setValueHint(min, 0);
        }
        // Called last so an override sees the inflated layout and the hint already set.
        initListView(page, rootView);
    }

    protected void initListView(MultipleChoicePage<T> page, View rootView) {
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final List<ChoicePageItem<T>> choices = page.getChoices();
        ArrayAdapter<ChoicePageItem<T>> adapter = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, choices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final ArrayList<T> selection = new ArrayList<>();
            // keyAt gives positions in ascending order, so the values follow list order regardless
            // of click order.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    ChoicePageItem<T> pageItem = choices.get(checked.keyAt(i));
                    selection.add(pageItem.getValue());
                }
            }
            page.setValues(selection);
            page.notifyDataChanged();
        });
        /*
         * Set previously selected list item states
         */
        new Handler().post(() -> {
            // This runs from a post to a Handler on the current thread, so checks are restored
            // after the constructor returns; new Handler() needs that thread to have a Looper.
            final ArrayList<T> values = page.getValues();
            if (values == null) {
                return;
            }
            for (int i = 0; i < page.getCount(); i++) {
                T choice = page.getValueAt(i);
                if (values.contains(choice)) {
                    //noinspection ConstantConditions
                    listView.setItemChecked(i, true);
                }
            }
        });
    }

    /**
     * Shows the combined hint when both limits are non-zero, otherwise the one that is set, and
     * hides the view when both are 0. For example, (0, 5) shows the max hint with 5. Numbers are
     * formatted with Locale.US.
     */
    private void setValueHint(int min, int max) {
        if (min != 0 && max != 0) {
            String string_min_max_hint = getResources().getString(R.string.dialog_option_min_max_hint);
            minMaxValueText.setText(String.format(Locale.US, string_min_max_hint, min, max));
            minMaxValueText.setVisibility(VISIBLE);
            return;
        }
        if (min != 0) {
            String string_min_hint = getResources().getString(R.string.dialog_option_min_hint);
            minMaxValueText.setText(String.format(Locale.US, string_min_hint, min));
            minMaxValueText.setVisibility(VISIBLE);
            return;
        }
        if (max != 0) {
            String string_max_hint = getResources().getString(R.string.dialog_option_max_hint);
            minMaxValueText.setText(String.format(Locale.US, string_max_hint, max));
            minMaxValueText.setVisibility(VISIBLE);
            return;
        }
        minMaxValueText.setVisibility(GONE);
    }
}
