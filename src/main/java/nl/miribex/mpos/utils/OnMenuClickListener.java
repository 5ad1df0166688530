package nl.miribex.mpos.utils;

import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;

/**
 * Generic click call-back
 */
public interface OnMenuClickListener {
	/**
	 * Handle click on a menu item
	 *
	 * @param id id of the menu item that was clicked
	 * @param add flag to add the current menu item or un-mark it
	 * @param menuItem the menu item option
	 * @param capacityOption the product capacity (optional)
	 */
	void onMenuItemClick(int id, boolean add, MenuItem menuItem, ProductCapacity capacityOption);
}
