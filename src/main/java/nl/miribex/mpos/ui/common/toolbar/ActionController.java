/*
 * Keeps one registry of controls keyed by id (menu items and views) plus a set of
 * ActionAwareLayout instances, and sends state changes to both. bindMenu loads a whole menu and
 * may drop items that the UI options do not list; views and layouts are bound one at a time. The
 * state setters look up the id, change the menu item's visibility or the view's enabled flag, and
 * then forward the same change to every bound layout. Each setter returns this, so calls can be
 * chained.
 */
package nl.miribex.mpos.ui.common.toolbar;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalteto.epos.services.data.UIOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.miribex.mpos.AppFunctions;

public class ActionController {
	private final SparseArray<Object> items;
	private final Set<ActionAwareLayout> layouts;
	/**
	 * Read only by bindMenu, so it must be set before the menu is bound to take effect.
	 */
	private UIOptions uiOptions;

	public ActionController() {
		this.items = new SparseArray<>();
		this.layouts = new HashSet<>(2);
	}

	public void setUiOptions(UIOptions uiOptions) {
		this.uiOptions = uiOptions;
	}

	public void bindMenu(final Menu menu) {
		final int count = menu.size();

		// When a menu toolbar is configured, items whose id maps to option 0 are always kept;
		// other items are kept only if the options have an entry for that option, and the rest are
		// removed from the menu.
		if (uiOptions != null && uiOptions.hasMenuToolbar()) {
			final List<Integer> toBeRemoved = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				MenuItem menuItem = menu.getItem(i);
				int optionID = AppFunctions.toOptionID(menuItem.getItemId());
				if (optionID == 0 || uiOptions.getMenuToolbarItem(optionID) != null) {
					this.items.put(menuItem.getItemId(), menuItem);
				} else {
					toBeRemoved.add(menuItem.getItemId());
				}
			}
			// Removal waits until after the scan, so the indices used by getItem stay valid while
			// iterating.
			for (Integer id : toBeRemoved) {
				menu.removeItem(id);
			}
		} else {
			for (int i = 0; i < count; i++) {
				MenuItem menuItem = menu.getItem(i);
				this.items.put(menuItem.getItemId(), menuItem);
			}
		}
	}

	public void bindView(final View view) {
		// Binding a second control with the same id replaces the earlier entry.
		items.put(view.getId(), view);
	}

	public void bindLayout(ActionAwareLayout layout) {
		layouts.add(layout);
	}

	public void unbindAll() {
		items.clear();
		layouts.clear();
	}

	public void unbindLayout(final ActionAwareLayout layout) {
		if (layout != null) {
			layouts.remove(layout);
		}
	}

	public void unbindView(final View view) {
		if (view != null) {
			items.delete(view.getId());
		}
	}

	public ActionController disableAll() {
		// Menu items are hidden rather than disabled, and bound layouts are not notified here.
		for (int i = 0; i < items.size(); i++) {
			Object o = items.valueAt(i);
			if (o instanceof MenuItem) {
				((MenuItem) o).setVisible(false);
			} else if (o instanceof View) {
				((View) o).setEnabled(false);
			}
		}

		return this;
	}

	public ActionController setIcon(int id, int res) {
		Object o = items.get(id);
		if (o instanceof MenuItem) {
			((MenuItem) o).setIcon(res);
		}
		return this;
	}

	/**
	 * Menu items respond through visibility and views through their enabled flag. An unbound id
	 * changes nothing locally but is still forwarded to every layout.
	 */
	public ActionController setEnabled(int id, boolean state) {
		Object o = items.get(id);
		if (o instanceof MenuItem) {
			((MenuItem) o).setVisible(state);
		} else if (o instanceof View) {
			((View) o).setEnabled(state);
		}
		for (ActionAwareLayout layout : layouts) {
			layout.switchAction(id, state);
		}
		return this;
	}

	public ActionController setEnabled(SparseBooleanArray itemsState) {
		// Applies each key/value pair the same way as the single-id version, then hands the whole
		// batch to each layout in one call.
		int size = itemsState.size();
		for (int i = 0; i < size; i++) {
			Object o = items.get(itemsState.keyAt(i));
			if (o instanceof MenuItem) {
				((MenuItem) o).setVisible(itemsState.valueAt(i));
			} else if (o instanceof View) {
				((View) o).setEnabled(itemsState.valueAt(i));
			}
		}
		for (ActionAwareLayout layout : layouts) {
			layout.switchActions(itemsState);
		}
		return this;
	}

	public ActionController setValue(int id, int value) {
		// Only the layouts receive counter values; bound menu items and views are untouched.
		for (ActionAwareLayout layout : layouts) {
			layout.updateAction(id, value);
		}
		return this;
	}

	@Deprecated
	public ActionController setEnabled(int id, boolean state, int badge) {
		// Acts only on a bound TextView: it shows or hides it and writes the badge number as its
		// text. Layouts are not notified.
		Object o = items.get(id);
		if (o instanceof TextView) {
			TextView tw = (TextView) o;
			tw.setVisibility(state ? View.VISIBLE : View.GONE);
			tw.setText(String.valueOf(badge));
		}

		return this;
	}

	@Deprecated
	public ActionController setVisibility(int id, boolean state) {
		// Uses GONE rather than INVISIBLE, so a hidden view gives up its space in the layout.
		Object o = items.get(id);
		if (o instanceof View) {
			View v = (View) o;
			v.setVisibility(state ? View.VISIBLE : View.GONE);
		}

		return this;
	}
}
