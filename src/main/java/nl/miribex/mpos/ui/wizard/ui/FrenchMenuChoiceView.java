/*
 * Shows a wizard page where a single french-menu item is picked from a list, each row with a radio
 * button, a stock count and note and options buttons. The constructor inflates the page, sets up a
 * vertical RecyclerView and attaches the inner Adapter, which reads rows, capacities and ids
 * straight from the page. A row tap goes to selectPageItem, which stores the new value on the
 * page, redraws every row and may ask the page for an options dialog. Rows derive their selected
 * look from page.getValue(), so refresh is how the list is redrawn after the page changes from
 * outside.
 */
package nl.miribex.mpos.ui.wizard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.wizard.model.ChoicePageItem;
import nl.miribex.mpos.ui.wizard.model.FrenchMenuPage;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Displays a french-menu choice page.
 */
@SuppressLint("ViewConstructor")
public class FrenchMenuChoiceView extends LinearLayout {

    private FrenchMenuPage page;
    private Adapter adapter;

    public FrenchMenuChoiceView(Context context, FrenchMenuPage page) {
        super(context);
        this.page = page;

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.wizard_recycler_view_page, this, true);
        setOrientation(LinearLayout.VERTICAL);
        // Side padding is 16dp on tablets and 8dp elsewhere, converted to pixels for this screen.
        int padding = UiUtils.convertDip2Pixels(context, UiUtils.isTablet(context) ? 16 : 8);
        setPadding(padding, 0, padding, 0);
        TextView titleText = (TextView) rootView.findViewById(android.R.id.title);
        titleText.setText(page.getTitleText());
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapter = new Adapter();
        // Stable ids come from Adapter.getItemId, letting the RecyclerView keep rows matched to
        // items across notifyDataSetChanged.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Redraws all list items.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /*
     * The choice with the provided position got selected.
     */
    private void selectPageItem(int position) {
        // Compares by id rather than by object, so picking an item whose id equals the current
        // value's id changes nothing on the page. A full redraw is used because both the old and
        // the new row change their radio state and button visibility.
        List<ChoicePageItem<FrenchMenuItem>> choices = page.getChoices();
        FrenchMenuItem oldSelectedItem = page.getValue();
        FrenchMenuItem nowSelectedItem = choices.get(position).getValue();
        if (oldSelectedItem == null || ObjectUtils.notEqual(oldSelectedItem.id(), nowSelectedItem.id())) {
            // The selection actually changed, we must notify the data is changed
            adapter.notifyDataSetChanged();
            page.setValue(nowSelectedItem);
            page.notifyDataChanged();
        }
        // If the new menu item has extra options added, show the options dialog
        if (nowSelectedItem.hasAttribute(MenuItem.Attribute.OPTIONS)) {
            // This check runs even when the selection did not change, so tapping the already
            // selected item again still requests the options dialog when it has options; 1 is
            // passed here, while the options button passes 2.
            page.notifyExtraOptionsRequested(1);
        }
    }

    /*
     * view holders
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView stockText;
        private final AppCompatImageButton extraNoteButton;
        private final AppCompatImageButton extraOptionsButton;
        private final RadioButton radioButton;
        private final int themeAccentColor;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.item_title);
            stockText = (TextView) itemView.findViewById(R.id.item_stock);
            extraNoteButton = (AppCompatImageButton) itemView.findViewById(R.id.item_extra_note);
            extraOptionsButton = (AppCompatImageButton) itemView.findViewById(R.id.item_extra_options);
            radioButton = (RadioButton) itemView.findViewById(R.id.item_radio_box);
            themeAccentColor = UiUtils.resolveColorAttr(getContext(), R.attr.colorAccent);
            // set an itemView click listener
            itemView.setOnClickListener(view -> {
                // getAdapterPosition returns a negative value when the holder is not bound to a
                // current position, and the page may have shrunk since binding, so the range check
                // keeps selectPageItem from indexing outside the choices.
                int position = getAdapterPosition();
                if (position >= 0 && position < page.getCount()) {
                    selectPageItem(position);
                }
            });
            // set an extra note button click listener
            extraNoteButton.setOnClickListener(view -> page.notifyExtraNoteRequested());
            // set an extra options button click listener
            extraOptionsButton.setOnClickListener(view -> page.notifyExtraOptionsRequested(2));
        }

        public void setData(FrenchMenuItem itemData, ProductCapacity capacity) {
            FrenchMenuItem selectedItem = page.getValue();
            // A row counts as selected when its id equals the page value's id; with no value set,
            // no row is selected.
            boolean isSelectedItem = (selectedItem != null && ObjectUtils.equals(selectedItem.id(), itemData.id()));
            titleText.setText(itemData.title());
            // The extra-note button is only shown for the selected item
            extraNoteButton.setVisibility(isSelectedItem ? View.VISIBLE : View.INVISIBLE);
            // The extra-options button is only shown for the selected item
            extraOptionsButton.setVisibility(isSelectedItem ? View.VISIBLE : View.INVISIBLE);
            // Radio button check state
            radioButton.setChecked(isSelectedItem);
            // Display current stock amount (if any)
            if (capacity != null && capacity.stockAmount >= 0) {
                // Stock is shown only for a known, non-negative amount, with a background chosen
                // by attentionLevel: 8 or more gives the first colour, 4 to 7 the second, lower
                // values the third; for example level 5 falls to the second branch.
                stockText.setText(String.valueOf(capacity.stockAmount));
                if (capacity.attentionLevel >= 8) {
                    stockText.setBackgroundColor(0x99ff0000);
                } else if (capacity.attentionLevel >= 4) {
                    stockText.setBackgroundColor(0x99ffde00);
                } else {
                    stockText.setBackgroundColor(0x99a8a8a8);
                }
            } else {
                // Clearing text and background matters because holders are reused, and a row
                // without stock would otherwise keep the previous item's values.
                stockText.setText(null);
                stockText.setBackground(null);
            }
            // Tint the note icon button with accent color if a not empty remark is attached to this item
            if (StringUtils.isNotBlank(itemData.remark())) {
                // mutate gives this button its own drawable state, so the tint does not spread to
                // other views sharing the same icon.
                DrawableCompat.setTint(extraNoteButton.getDrawable().mutate(), themeAccentColor);
            } else {
                UiUtils.removeTint(extraNoteButton.getDrawable());
            }
            // Tint the options icon button with accent color if at least one option presents for this item
            if (itemData.extraOptions().size() > 0) {
                DrawableCompat.setTint(extraOptionsButton.getDrawable().mutate(), themeAccentColor);
            } else {
                UiUtils.removeTint(extraOptionsButton.getDrawable());
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_french_menu, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int position) {
            FrenchMenuItem menuItem = page.getValueAt(position);
            // The capacity is passed on as returned; setData treats a null capacity like an
            // unknown stock and clears the stock text.
            ProductCapacity itemCapacity = page.getCapacityOf(menuItem.id());
            vh.setData(menuItem, itemCapacity);
        }

        @Override
        public int getItemCount() {
            return page.getCount();
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the lower half of the item's id, as given by
            // getLeastSignificantBits.
            return page.getValueAt(position).id().getLeastSignificantBits();
        }
    }
}
