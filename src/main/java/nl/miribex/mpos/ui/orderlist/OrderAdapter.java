/*
 * Feeds a RecyclerView from SelectableOrderData and can insert one extra inline menu-bar row
 * directly after a chosen row. Adapter positions are the data rows plus that single optional row.
 * getItemViewType, onBindViewHolder and updateItem shift positions around inlineItemPosition so
 * each adapter row maps to the right data row. onCreateViewHolder builds hand-drawn layouts for
 * order, French and promotion items, a menu bar for the inline row and a plain text row for
 * anything else, and wires each holder to the one shared click handler. setData must be called
 * before rows are bound, and it also clears any inline menu.
 */
package nl.miribex.mpos.ui.orderlist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.PromotionsOrderItem;

import info.javaperformance.money.Money;

import java.util.List;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;

public class OrderAdapter extends RecyclerView.Adapter<AbstractOrderItemViewHolder> {
    /**
     * Sentinel for "no inline menu shown"; RecyclerView positions are never negative, so it cannot
     * clash with a real row.
     */
    private static final int NO_POSITION = -1;

    // View types
    private static final int TYPE_ORDER_ITEM = 1;
    private static final int TYPE_FRENCH_ITEM = 2;
    private static final int TYPE_PROMOTIONS_ITEM = 3;
    private static final int TYPE_TEXT_ITEM = 4;
    private static final int TYPE_MENU_BAR = 5;

    private final OrderListOptions options;
    private SelectableOrderData orderData;
    private LayoutInflater inflater;
    private final int minHeight;
    private final OnClickHandler onClickHandler;
    private List<ToolbarItem> inlineMenuItems;
    /**
     * Adapter index of the inline menu row. showInlineMenu always sets it one past the row it was
     * opened for.
     */
    private int inlineItemPosition = NO_POSITION;
    /**
     * Only read when a holder is created, so changing it affects holders created afterwards, not
     * rows already on screen.
     */
    private boolean isSelectable = true;

    public OrderAdapter(OrderListOptions options, OnClickHandler onClickHandler) {
        this.options = options;
        this.onClickHandler = onClickHandler;
        // Converted to pixels once and applied as the minimum height of every hand-drawn row
        // layout.
        minHeight = UiUtils.getPixels(Config.MIN_ITEM_HEIGHT);
    }

    @Override
    public AbstractOrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created lazily from the first parent's context and then reused for all later view types.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        switch (viewType) {
            case TYPE_MENU_BAR:
                View menuView = inflater.inflate(R.layout.view_recycler_menu_bar_item, parent, false);
                MenuBarItemViewHolder holder = new MenuBarItemViewHolder(menuView, options);
                holder.setOnClickHandler(onClickHandler);
                return holder;
            case TYPE_ORDER_ITEM:
                OrderItemLayout itemLayout = new OrderItemLayout(parent.getContext());
                itemLayout.setMinimumHeight(minHeight);
                itemLayout.setSingleTouchZone(options.singleTouchZone());
                OrderItemViewHolder viewHolder = new OrderItemViewHolder(itemLayout, options);
                viewHolder.setOnClickHandler(onClickHandler);
                viewHolder.setSelectable(isSelectable);
                return viewHolder;
            case TYPE_FRENCH_ITEM:
                FrenchItemLayout frenchLayout = new FrenchItemLayout(parent.getContext());
                frenchLayout.setMinimumHeight(minHeight);
                frenchLayout.setSingleTouchZone(options.singleTouchZone());
                FrenchItemViewHolder frenchHolder = new FrenchItemViewHolder(frenchLayout, options);
                frenchHolder.setOnClickHandler(onClickHandler);
                frenchHolder.setSelectable(isSelectable);
                return frenchHolder;
            case TYPE_PROMOTIONS_ITEM:
                PromotionsItemLayout promotionsLayout = new PromotionsItemLayout(parent.getContext());
                promotionsLayout.setMinimumHeight(minHeight);
                promotionsLayout.setSingleTouchZone(options.singleTouchZone());
                PromotionsItemViewHolder promotionsViewHolder = new PromotionsItemViewHolder(promotionsLayout, options);
                promotionsViewHolder.setOnClickHandler(onClickHandler);
                promotionsViewHolder.setSelectable(isSelectable);
                return promotionsViewHolder;
        }
        // TYPE_TEXT_ITEM and any unmatched view type end up here as a plain TextView row.
        View view = inflater.inflate(R.layout.view_recycler_text_item, parent, false);
        return new TextItemViewHolder((TextView) view, options);
    }

    @Override
    public void onBindViewHolder(AbstractOrderItemViewHolder holder, int position) {
        // Translates the adapter position to a data position. Example: with the menu at 3, adapter
        // row 3 gets the menu items and data row 2, adapter row 5 binds data row 4, and adapter
        // row 1 stays data row 1.
        if (inlineItemPosition != NO_POSITION) {
            if (position == inlineItemPosition) {
                --position;
                holder.setMenu(inlineMenuItems);
            } else if (position > inlineItemPosition) {
                --position;
            }
        }
        OrderItem orderItem = orderData.item(position);
        switch (orderItem.type()) {
            case PROMOTION:
                PromotionsOrderItem promotionsOrderItem = (PromotionsOrderItem) orderItem;
                // A promotion row counts as selected if any of its child promotions has a
                // selection. It then reports the promotion's full quantity, otherwise null.
                Money selection = null;
                for (OrderItem oi : promotionsOrderItem.promotions()) {
                    if (orderData.itemSelection(oi) != null) {
                        selection = promotionsOrderItem.quantity();
                        break;
                    }
                }
                // The mixing position is compared with the already shifted data position, so the
                // inline row does not throw it off.
                boolean markForMix = (orderData.mixingItemPosition() == position);
                holder.setData(orderItem, selection, markForMix);
                break;
            default:
                // Reuses the variables declared in the PROMOTION case, because all cases of a
                // switch share one scope.
                selection = orderData.itemSelection(orderItem);
                markForMix = (orderData.mixingItemPosition() == position);
                holder.setData(orderItem, selection, markForMix);
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (orderData != null) {
            int size = orderData.size();
            // The inline menu adds exactly one row; with no data there are no rows at all.
            return inlineItemPosition != NO_POSITION ? size + 1 : size;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Checked before shifting, because the menu row has no data row of its own. Example: with
        // the menu at 3, position 4 maps to data row 3.
        if (position == inlineItemPosition) {
            return TYPE_MENU_BAR;
        }
        if (inlineItemPosition != NO_POSITION && position > inlineItemPosition) {
            --position;
        }
        OrderItem orderItem = orderData.item(position);
        switch (orderItem.type()) {
            case PROMOTION:
                return TYPE_PROMOTIONS_ITEM;
            case SALES:
                // Only SALES items that are FrenchOrderItem instances get the French layout; other
                // sales items use the standard one.
                return orderItem instanceof FrenchOrderItem ? TYPE_FRENCH_ITEM : TYPE_ORDER_ITEM;
            case PAYMENT:
            case TENDER:
            case DISCOUNT:
            case RECYCLING:
                return TYPE_ORDER_ITEM;
        }
        // Reached for any item type the switch does not list.
        return TYPE_TEXT_ITEM;
    }

    public int getInlineMenuPosition() {
        return inlineItemPosition;
    }

    public void hideInlineMenu() {
        // Does nothing without data or without a visible menu. Otherwise it clears the position
        // before notifying, so rebinding already sees the menu gone.
        if (orderData != null && (inlineItemPosition != NO_POSITION)) {
            int oldPosition = inlineItemPosition;
            inlineItemPosition = NO_POSITION;
            notifyItemRemoved(oldPosition);
        }
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setData(SelectableOrderData orderData) {
        this.orderData = orderData;
        // The old menu position refers to rows of the previous data, so it is dropped together
        // with it.
        inlineItemPosition = NO_POSITION;
        notifyDataSetChanged();
    }

    public void setSelectable(boolean value) {
        isSelectable = value;
    }

    /**
     * Places the menu right after the given position. Returns true when a row was inserted or
     * moved, and false when the menu was already there; in that case it only refreshes the row if
     * the item list differs.
     */
    public boolean showInlineMenu(int position, List<ToolbarItem> menuItems) {
        if (inlineItemPosition == NO_POSITION) {
            inlineMenuItems = menuItems;
            notifyItemInserted(inlineItemPosition = position + 1);
            return true;
        }
        if (inlineItemPosition == position + 1) {
            if (ObjectUtils.notEqual(inlineMenuItems, menuItems)) {
                inlineMenuItems = menuItems;
                notifyItemChanged(inlineItemPosition);
            }
            return false;
        }
        // Moving the menu: the old row's removal is reported before the insert at the new index.
        notifyItemRemoved(inlineItemPosition);
        inlineMenuItems = menuItems;
        notifyItemInserted(inlineItemPosition = position + 1);
        return true;
    }

    public void updateItem(int position) {
        // Turns a data position into an adapter position. Rows at or after the menu shift by one.
        // Example: with the menu at 3, data row 3 becomes adapter 4, while data row 2 stays 2.
        if (inlineItemPosition != NO_POSITION && inlineItemPosition <= position) {
            ++position;
        }
        notifyItemChanged(position);
    }

}
