package nl.miribex.mpos.ui.common.toolbar;

import android.util.SparseBooleanArray;

import com.zalteto.epos.services.data.UIOptions;

import java.util.List;

import nl.miribex.mpos.utils.OnClickHandler;

/**
 * A view that mirrors action state: ActionController pushes enable switches and values by id to
 * every bound layout.
 */
public interface ActionAwareLayout {
	void clearActions();

	void disableActions();

	void setMenu(List<ToolbarItem> items);

	void setMenu(List<ToolbarItem> items, UIOptions uiOptions);

	void setOnClickHandler(OnClickHandler handler);

	/**
	 * Set the item state
	 *
	 * @param id      menu item id
	 * @param enabled actual state
	 */
	void switchAction(int id, boolean enabled);

	/**
	 * Set the item state in batch mode
	 *
	 * @param batch menu items id as a key and it's state as a value
	 */
	void switchActions(SparseBooleanArray batch);

	void updateAction(int id, int number);
}
