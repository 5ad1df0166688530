/*
 * Shows a list of ToolbarItems as child views of a LinearLayout and then drives those children by
 * view id. setMenu first clears earlier item views, then filters the list against the optional UI
 * options, and adds one view per remaining item through ToolbarItemViewHolder. Every other method
 * finds item views by the ITEM_TAG tag, so other children of the layout are never touched.
 * Enabling and disabling are done with VISIBLE and GONE.
 */
package nl.miribex.mpos.ui.common.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalteto.epos.services.data.UIOptions;

import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.utils.OnClickHandler;

import org.apache.commons.lang3.StringUtils;

public class SingleLineToolbar extends LinearLayout implements ActionAwareLayout {

    /**
     * The list from the most recent setMenu after filtering; clearActions sets it back to null.
     */
    private List<ToolbarItem> menuItems;

    public SingleLineToolbar(Context context) {
        super(context);
    }

    public SingleLineToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void clearActions() {
        menuItems = null;
        // Going backwards means that removing index i does not shift the children that have not
        // been checked yet.
        for (int i = getChildCount() - 1; i >= 0; --i) { // remove from end to begin
            View view = getChildAt(i);
            // The tag is cast to String, so every child of this layout must have a null or String
            // tag.
            if (view != null && StringUtils.equals((String) view.getTag(), ToolbarItemViewHolder.ITEM_TAG)) {
                removeViewAt(i);
            }
        }
    }

    @Override
    public void disableActions() {
        // Hides item views but keeps them, so switchAction or switchActions can show them again.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null && StringUtils.equals((String) view.getTag(), ToolbarItemViewHolder.ITEM_TAG)) {
                view.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setMenu(List<ToolbarItem> menuList) {
        // Without UI options no filtering takes place and every item is shown.
        setMenu(menuList, null);
    }

    @Override
    public void setMenu(List<ToolbarItem> menuList, UIOptions uiOptions) {

        clearActions();

        // The copy keeps the caller's list unchanged and lets the loop below walk menuList while
        // items are removed from menuItems.
        menuItems = new ArrayList<>(menuList);

        // remove menu items that have no options set
        if (uiOptions != null && uiOptions.hasMenuToolbar()) {
            for (ToolbarItem item : menuList) {
                // Only items with a positive app function id are checked; items with 0 or a
                // negative id are always kept.
                if (item.appFunctionId > 0) {
                    if (uiOptions.getMenuToolbarItem(item.appFunctionId) == null) {
                        // The item is dropped when the options define a menu toolbar but have no
                        // entry for its function id.
                        menuItems.remove(item); // no option, delete menu item
                    }
                }
            }
        }

        populateMenu(menuItems);
    }

    @Override
    public void setOnClickHandler(OnClickHandler clickHandler) {
        // The handler is set only on the item views present now, so it must be set again after
        // each setMenu.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null && StringUtils.equals((String) view.getTag(), ToolbarItemViewHolder.ITEM_TAG)) {
                view.setOnClickListener(clickHandler);
            }
        }
    }

    @Override
    public void switchAction(int menuItemId, boolean enable) {
        // Every item view with this id is changed, not just the first match.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View view = getChildAt(i);
            if (view != null
                    && view.getId() == menuItemId
                    && StringUtils.equals((String) view.getTag(), ToolbarItemViewHolder.ITEM_TAG)) {
                view.setVisibility(enable ? VISIBLE : GONE);
            }
        }
    }

    @Override
    public void switchActions(SparseBooleanArray itemIds) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View view = getChildAt(i);
            if (view != null) {

                // Views whose id is not a key in itemIds keep their current visibility; a true
                // value shows the view and false hides it.
                final int index = itemIds.indexOfKey(view.getId());
                if (index >= 0
                        && StringUtils.equals((String) view.getTag(), ToolbarItemViewHolder.ITEM_TAG)) {

                    view.setVisibility(itemIds.valueAt(index) ? VISIBLE : GONE);
                }
            }
        }
    }

    @Override
    public void updateAction(int menuItemId, int value) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View view = getChildAt(i);
            // Only text-based item views are updated, so icon-only items (image views) with this
            // id are skipped; for example, a value of 3 sets the text to "3".
            if (view != null
                    && view.getId() == menuItemId
                    && view instanceof TextView
                    && StringUtils.equals((String) view.getTag(), ToolbarItemViewHolder.ITEM_TAG)) {
                ((TextView) view).setText(String.valueOf(value));
            }
        }
    }

    private void populateMenu(List<ToolbarItem> items) {
        for (ToolbarItem item : items) {
            ToolbarItemViewHolder holder = new ToolbarItemViewHolder(getContext(), item);

            // The holder's width and height are already pixels or layout constants such as -1 for
            // MATCH_PARENT.
            addView(holder.view, new LinearLayout.LayoutParams(
                    holder.itemWidth,
                    holder.itemHeight
            ));
        }
    }
}
