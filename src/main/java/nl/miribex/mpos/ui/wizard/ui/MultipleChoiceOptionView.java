/*
 * Lists extra options that can each be checked and, while checked, given a quantity with minus and
 * plus buttons. It replaces the base class's list setup. The checked state lives in a
 * SparseBooleanArray seeded from the page's current values and shared by the adapter, the row
 * buttons and the item click listener. Row clicks toggle that state and rebuild the page's value
 * list. Quantity buttons replace a row's item with a copy carrying the new quantity and pass it to
 * the page, dropping the option when the quantity would reach zero.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.ExtraOptionsItem;

import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.wizard.model.ChoicePageItem;
import nl.miribex.mpos.ui.wizard.model.MultipleChoicePage;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Displays a ListView view with multiple choices (may select more than one item).
 */
@SuppressLint("ViewConstructor")
public class MultipleChoiceOptionView extends MultipleChoiceView<ExtraOptionsItem> {

    public MultipleChoiceOptionView(Context context, MultipleChoicePage<ExtraOptionsItem> page) {
        super(context, page);
    }

    @Override
    protected void initListView(MultipleChoicePage<ExtraOptionsItem> page, View rootView) {
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        List<ChoicePageItem<ExtraOptionsItem>> choices = page.getChoices();
        // Set previously selected list item states
        final SparseBooleanArray checkedPositions = new SparseBooleanArray();
        // checkedPositions, not the ListView's own checked positions, decides which rows are shown
        // as checked and which values are collected on a click.
        final ArrayList<ExtraOptionsItem> values = page.getValues();
        if (values != null) {
            for (int i = 0; i < page.getCount(); i++) {
                ExtraOptionsItem choice = page.getValueAt(i);
                // Matching relies on ExtraOptionsItem equality, so a stored value marks its row
                // only when it equals the item at that position.
                if (values.contains(choice)) {
                    // Mark position of current option
                    checkedPositions.append(i, true);
                }
            }
        }
        final ArrayAdapter<ChoicePageItem<ExtraOptionsItem>> adapter = new ArrayAdapter<ChoicePageItem<ExtraOptionsItem>>(getContext(), 0, choices) {
            // Our list row item view
            private final int itemLayout = UiUtils.isTablet(getContext()) ?
                    R.layout.item_multiple_choice_quantity_tablet : R.layout.item_multiple_choice_quantity_phone;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Rows are recycled: a new view gets a holder and a click listener once, and a
                // reused view takes its holder from the tag. The listener receives the holder's
                // current position, so it follows whatever row the view is bound to.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
                    holder = new ViewHolder(convertView);
                    holder.setOnClickListener((id, itemPosition) -> {
                        switch (id) {
                            case R.id.btQuantityMin:
                                decreaseItemQuantity(itemPosition);
                                break;
                            case R.id.btQuantityPlus:
                                increaseItemQuantity(itemPosition);
                                break;
                        }
                    });
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // update display of current item
                holder.update(position, getItem(position).getValue(), checkedPositions.get(position));
                return convertView;
            }

            private void increaseItemQuantity(int position) {
                ChoicePageItem<ExtraOptionsItem> pageItem = this.getItem(position);
                if (pageItem != null) {
                    ExtraOptionsItem item = pageItem.getValue();
                    // The item is replaced with a built copy whose quantity is one higher, e.g. 2
                    // becomes 3; the page item holds the copy, the list redraws, and the copy is
                    // handed to page.addValue.
                    item = item.newBuilder().quantity(item.quantity() + 1).build();
                    pageItem.setValue(item);
                    notifyDataSetChanged();
                    page.addValue(item);
                }
            }

            private void decreaseItemQuantity(int position) {
                ChoicePageItem<ExtraOptionsItem> pageItem = this.getItem(position);
                if (pageItem != null) {
                    ExtraOptionsItem item = pageItem.getValue();
                    // A quantity of 2 goes down to 1 and is stored the same way as an increase; a
                    // quantity of 1 would reach 0, so the row is unchecked and the item removed
                    // from the page instead.
                    int amount = item.quantity() - 1;
                    if (amount >= 1) {
                        item = item.newBuilder().quantity(item.quantity() - 1).build();
                        pageItem.setValue(item);
                        notifyDataSetChanged();
                        page.addValue(item);
                    } else {
                        checkedPositions.put(position, false);
                        notifyDataSetChanged();
                        page.removeValue(item);
                    }
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Save current check state
            boolean checked = !checkedPositions.get(position);
            checkedPositions.put(position, checked);
            // Update state on list view
            //noinspection ConstantConditions
            listView.setItemChecked(position, checked);
            // Update the item display
            adapter.notifyDataSetChanged();
            // Extract the changed option
            final ExtraOptionsItem extraOption = choices.get(position).getValue();
            // After adding, the page's values are replaced by the items of every checked row in
            // position order, so setValues leaves the page holding exactly the checked options
            // with their current quantities.
            if (checked) {
                // The option has been selected
                page.addValue(extraOption);
                // Update selecting set
                final ArrayList<ExtraOptionsItem> selection = new ArrayList<>();
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        ChoicePageItem<ExtraOptionsItem> pageItem = choices.get(checkedPositions.keyAt(i));
                        selection.add(pageItem.getValue());
                    }
                }
                page.setValues(selection);
            } else {
                // The option has been deselected
                page.removeValue(extraOption);
            }
            page.notifyDataChanged();
        });
    }

    /**
     * Keeps a row's views and the position it was last bound to; update must run on every bind so
     * button clicks report the right row.
     */
    private static class ViewHolder {
        private final TextView itemName;
        private final TextView currentQuantity;
        private final View buttonHolder;
        private final View minusButton;
        private final View plusButton;
        private final CheckBox checkBox;
        private int position;
        private OnButtonClickListener listener;

        public ViewHolder(View root) {
            itemName = (TextView) root.findViewById(R.id.ctItemName);
            buttonHolder = root.findViewById(R.id.llButtonHolder);
            minusButton = root.findViewById(R.id.btQuantityMin);
            currentQuantity = (TextView) root.findViewById(R.id.tvQuantity);
            plusButton = root.findViewById(R.id.btQuantityPlus);
            checkBox = (CheckBox) root.findViewById(R.id.checkBox);
            plusButton.setOnClickListener(this::onButtonClick);
            minusButton.setOnClickListener(this::onButtonClick);
        }

        void setOnClickListener(OnButtonClickListener listener) {
            this.listener = listener;
        }

        void update(int position, ExtraOptionsItem item, boolean isChecked) {
            this.position = position;
            itemName.setText(item.title());
            checkBox.setChecked(isChecked);
            // Quantity controls appear only on checked rows; INVISIBLE rather than GONE keeps
            // their space in the row.
            if (isChecked) {
                buttonHolder.setVisibility(View.VISIBLE);
                currentQuantity.setText(String.valueOf(item.quantity()));
            } else {
                buttonHolder.setVisibility(View.INVISIBLE);
                currentQuantity.setText(null);
            }
        }

        /**
         * Reports the pressed button's id with the bound position; clicks before a listener is set
         * are ignored.
         */
        void onButtonClick(View v) {
            if (listener != null) {
                listener.onButtonClick(v.getId(), position);
            }
        }

        private interface OnButtonClickListener {
            void onButtonClick(int buttonId, int position);
        }
    }
}
