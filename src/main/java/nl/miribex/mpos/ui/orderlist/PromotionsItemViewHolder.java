/*
 * Binds promotion rows: it keeps the item on the holder, then hands it to the
 * PromotionsItemLayout, which chooses its own drawing mode.
 */
package nl.miribex.mpos.ui.orderlist;

import com.zalteto.epos.services.data.OrderItem;

import info.javaperformance.money.Money;

public class PromotionsItemViewHolder extends OrderItemViewHolder {
	PromotionsItemViewHolder(PromotionsItemLayout itemView, OrderListOptions options) {
		super(itemView, options);
	}

	@Override
	public void setData(OrderItem orderItem, Money size, boolean isSelected) {
		this.orderItem = orderItem;
		((PromotionsItemLayout) itemView).setData(orderItem, size, isSelected);
	}
}
