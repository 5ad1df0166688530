package nl.miribex.mpos.ui.menu;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuData;

public interface StockMenuWidget {
	void setStockEditorMode(boolean status);
	boolean hasData();
	void setSearchMode(boolean isInSearchMode);
	/**
	 * Sets the menu data and capacity data that this widget displays.
	 */
	void setData(MenuData data, CapacityData capacityData, boolean expandAll);
	/**
	 * Overload that passes capacity data without menu data or an expand flag.
	 */
	void setData(CapacityData capacityData);
}
