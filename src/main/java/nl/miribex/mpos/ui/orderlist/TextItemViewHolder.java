/*
 * Shows an order item as a single line of big-font text from column1.
 */
package nl.miribex.mpos.ui.orderlist;

import android.widget.TextView;

import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderStatus;

import info.javaperformance.money.Money;

class TextItemViewHolder extends AbstractOrderItemViewHolder {
	TextItemViewHolder(TextView itemView, OrderListOptions options) {
		super(itemView, options);
		itemView.setTextSize(options.bigFontSize());
	}

	@Override
	public void setData(OrderItem item, Money size, boolean isSelected) {
		((TextView) itemView).setText(item.column1());
		int color;
		// Paid or confirmed items use the disabled colour; every other item uses the enabled
		// colour.
		if (item.hasStatus(OrderStatus.PAID) || item.hasStatus(OrderStatus.CONFIRMED)) {
			color = options.disabledColor();
		} else {
			color = options.enabledColor();
		}
		((TextView) itemView).setTextColor(color);
	}
}
