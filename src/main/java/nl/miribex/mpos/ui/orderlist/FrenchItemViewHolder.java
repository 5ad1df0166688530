/*
 * Binds french items by storing the item in the inherited orderItem field and delegating rendering
 * to FrenchItemLayout, which builds the header, inner items and bottom lines.
 */
package nl.miribex.mpos.ui.orderlist;

import com.zalteto.epos.services.data.OrderItem;

import info.javaperformance.money.Money;

/**
 * ViewHolder for rendering french-items in an OrderAdapter.
 */
class FrenchItemViewHolder extends OrderItemViewHolder{
    FrenchItemViewHolder(FrenchItemLayout view, OrderListOptions options) {
        super(view, options);
    }

    @Override
    public void setData(OrderItem item, Money selectedQty, boolean newItem) {
        orderItem = item;
        ((FrenchItemLayout) itemView).setData(item, selectedQty, newItem);
    }
}
