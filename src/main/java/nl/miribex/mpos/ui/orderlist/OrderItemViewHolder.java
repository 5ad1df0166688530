/*
 * Connects an OrderItemLayout to the adapter. It passes the options to the layout and registers
 * itself as click and long-click listener on every child view of the layout, including its touch
 * zones. Taps are forwarded to the shared OnClickHandler with the view id, adapter position, tap
 * kind and the last bound item.
 */
package nl.miribex.mpos.ui.orderlist;

import android.view.View;

import com.zalteto.epos.services.data.OrderItem;

import info.javaperformance.money.Money;

import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.utils.OnClickHandler;

class OrderItemViewHolder extends AbstractOrderItemViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected OrderItem orderItem;

    OrderItemViewHolder(OrderItemLayout itemView, OrderListOptions options) {
        super(itemView, options);
        itemView.setOptions(options);
        for (int i = 0; i < itemView.getChildCount(); ++i) {
            View childView = itemView.getChildAt(i);
            childView.setOnClickListener(this);
            childView.setOnLongClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        OnClickHandler onClickHandler = this.onClickHandler;
        if (onClickHandler != null) {
            onClickHandler.onActionClick(v.getId(), getAdapterPosition(), OnActionClickListener.SHORT_TAP, orderItem);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        OnClickHandler onClickHandler = this.onClickHandler;
        if (onClickHandler != null) {
            onClickHandler.onActionClick(v.getId(), getAdapterPosition(), OnActionClickListener.LONG_TAP, orderItem);
        }
        // Returning true consumes the long press, so no short-tap click follows it.
        return true;
    }

    @Override
    public void setData(OrderItem orderItem, Money selection, boolean selectedForMix) {
        // Kept so click callbacks can report the item currently shown in this row.
        this.orderItem = orderItem;
        ((OrderItemLayout) itemView).setData(orderItem, selection, selectedForMix);
    }

    @Override
    public void setSelectable(boolean value) {
        ((OrderItemLayout) itemView).setSelectable(value);
    }
}
