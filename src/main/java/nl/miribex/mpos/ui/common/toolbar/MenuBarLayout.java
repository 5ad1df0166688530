/*
 * Shows toolbar actions as a horizontal row of ForegroundTextView buttons, one per ToolbarItem.
 * Each button is paired with a MenuItemViewHolder, kept by item id so that switchAction and
 * switchActions can toggle it. setMenu clears the existing buttons before rebuilding, and
 * populateMenu wires each new button to the click handler or listener set earlier; setting either
 * one later rewires the existing buttons. Buttons are 52 dp high, and their width comes from the
 * first MenuToolbar styleable attribute.
 */
package nl.miribex.mpos.ui.common.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zendanix.android.foregroundviews.ForegroundTextView;
import com.zalteto.epos.services.data.UIOptions;

import java.util.List;

import nl.miribex.mpos.AppFunctions;
import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

public class MenuBarLayout extends LinearLayout implements ActionAwareLayout {
	/**
	 * Both the handler and the listener are stored so that buttons created by a later setMenu pick
	 * them up.
	 */
	private OnClickHandler                        onClickHandler;
	private OnClickListener                       onClickListener;
	private final SparseArray<MenuItemViewHolder> menuItems;
	private final LayoutParams                    itemLayoutParams;

	@SuppressWarnings("unused")
	public MenuBarLayout(Context context) {
		this(context, null);
	}

	public MenuBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.menuItems = new SparseArray<>();
		// The 88 dp width here is overwritten just below by the styled attribute, whose fallback
		// of 88 is in pixels, not dp.
		final int width = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 88);
		final int height = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 52);
		this.itemLayoutParams = new LayoutParams(width, height);
		this.itemLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuToolbar);
		this.itemLayoutParams.width = typedArray.getDimensionPixelSize(0, 88);
		typedArray.recycle();
	}

	/**
	 * Clearing the holders along with the views keeps switchAction from reaching buttons that are
	 * no longer shown.
	 */
	@Override public void clearActions() {
		menuItems.clear();
		removeAllViews();
	}

	@Override public void disableActions() {

	}

	@Override public void setMenu(List<ToolbarItem> items) {
		clearActions();
		populateMenu(items, null);
	}

	@Override public void setMenu(List<ToolbarItem> items, @Nullable UIOptions uiOptions) {
		clearActions();
		populateMenu(items, uiOptions);
	}

	@SuppressWarnings("deprecation")
	@Override public void setOnClickHandler(OnClickHandler handler) {
		onClickHandler = handler;
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if (childView instanceof ForegroundTextView) {
				childView.setOnClickListener(handler);
				childView.setOnLongClickListener(handler);
			}
		}
	}

	/**
	 * Only click listeners change here, so a long-click handler set earlier stays attached.
	 */
	@Override public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if (childView instanceof ForegroundTextView) {
				childView.setOnClickListener(listener);
			}
		}
	}

	@Override public void switchAction(int id, boolean enabled) {
		// Ids that are not in this bar are ignored.
		MenuItemViewHolder vh = menuItems.get(id);
		if (vh != null) {
			vh.setEnabled(enabled);
		}
	}

	@Override public void switchActions(SparseBooleanArray batch) {
		int size = batch.size();
		for (int i = 0; i < size; i ++){
			MenuItemViewHolder vh = menuItems.get(batch.keyAt(i));
			if (vh != null) {
				vh.setEnabled(batch.valueAt(i));
			}
		}
	}

	@Override public void updateAction(int id, int number) {

	}

	private void populateMenu(List<ToolbarItem> items, UIOptions uiOptions) {
		OnClickHandler onClickHandler = this.onClickHandler;
		for (ToolbarItem item : items) {
			ForegroundTextView view = new ForegroundTextView(getContext());
			final MenuItemViewHolder vh = new MenuItemViewHolder(view, item);
			// Items whose option id is 0 or below skip the filter and are always shown; positive
			// ids need an entry in the menu toolbar options.
			if (uiOptions != null && uiOptions.hasMenuToolbar()) {
				int optionID = AppFunctions.toOptionID(vh.getItemId());
				if (optionID > 0) {
					UIOptions.ToolbarOptions toolbarItem = uiOptions.getMenuToolbarItem(optionID);
					if (toolbarItem == null) {
						continue;
					}
				}
			}
			// Only buttons that pass the filter are registered, so filtered ids are ignored by
			// switchAction.
			menuItems.put(vh.getItemId(), vh);
			// A handler, when set, wins over the plain listener, and only the handler also
			// receives long clicks.
			if (onClickHandler != null) {
				view.setOnClickListener(onClickHandler);
				view.setOnLongClickListener(this.onClickHandler);
			} else if (onClickListener != null) {
				view.setOnClickListener(onClickListener);
			}
			// Every button shares the single itemLayoutParams instance.
			addView(view, itemLayoutParams);
		}
	}
}
