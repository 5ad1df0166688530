/*
 * Holds a menu-bar row that renders nothing from its item: the item is stored at bind time only so
 * it can be passed back on click. setMenu fills the MenuBarLayout and makes this holder its click
 * listener, and a click reports the view id, adapter position and SHORT_TAP to the handler.
 */
package nl.miribex.mpos.ui.orderlist;

import android.view.View;

import com.zalteto.epos.services.data.OrderItem;

import info.javaperformance.money.Money;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.toolbar.MenuBarLayout;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.utils.OnClickHandler;

/**
 * ViewHolder for displaying a menu in an OrderView. It simple relays the call to set toolbar-items to the MenuBarLayout.
 */
class MenuBarItemViewHolder extends AbstractOrderItemViewHolder implements View.OnClickListener {
    private OrderItem orderItem;

    MenuBarItemViewHolder(View view, OrderListOptions options) {
        super(view, options);
    }

    @Override
    public void setData(OrderItem orderItem, Money qtyUsed, boolean markAsNew) {
        // No view is updated here; the item only travels back to the handler in onClick.
        this.orderItem=orderItem;
    }

    @Override
    public void setMenu(List<ToolbarItem> menuItems) {
        MenuBarLayout v = itemView.findViewById(R.id.menu_bar);
        v.setMenu(menuItems);
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The field is read once into a local, so the null check and the call use the same
        // handler; when no handler is set, the click is ignored.
        OnClickHandler onClickHandler = this.onClickHandler;
        if (onClickHandler != null) {
            onClickHandler.onActionClick(view.getId(), getAdapterPosition(), OnActionClickListener.SHORT_TAP, orderItem);
        }
    }
}
