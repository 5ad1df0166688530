/*
 * Contract for order-list holders that can be selected, activated with a money size, and
 * identified by position or id.
 */
package nl.miribex.mpos.ui.orderlist;

import info.javaperformance.money.Money;

public interface SelectableHolder {
	void setActivated(Money size);
	boolean isActivated();
	boolean isSelectable();
	void setSelectable(boolean selectable);
	int getAdapterPosition();
	long getItemId();
}
