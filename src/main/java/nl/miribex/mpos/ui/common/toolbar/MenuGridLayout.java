/*
 * Lays out toolbar actions in a four-column grid of at most twelve cells and moves the actions
 * that don't fit into a popup list opened from a dedicated overflow item. setMenu first builds a
 * MenuItemViewHolder per ToolbarItem into itemsMap, filtered and positioned by the UI options, and
 * then populateMenu rebuilds the children from the enabled holders. switchAction and switchActions
 * rebuild again only when an enabled state actually changes. Holders that don't fit go to
 * overflowList, which OverflowMenuAdapter reads when the popup opens. After placing the cells, the
 * grid sets its height to one, two or three rows and may tell the parent's AnchorPointBehavior
 * that it is no longer expanded.
 */
package nl.miribex.mpos.ui.common.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zendanix.android.foregroundviews.ForegroundTextView;
import com.zalteto.epos.services.data.UIOptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import nl.miribex.mpos.AppFunctions;
import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.orderlist.AnchorPointBehavior;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

public class MenuGridLayout extends GridLayout implements ActionAwareLayout {
	private static final int COLUMN_COUNT = 4;
	private static final int ITEM_HEIGHT = 56;
	private static final int INITIAL_CAPACITY = 24;
	/**
	 * Twelve cells make three rows of four; whenever anything overflows, cell 11 is reserved for
	 * the overflow item.
	 */
	private static final int MAX_GRID_CAPACITY = 12;

	private OnClickHandler onClickHandler;
	private final int itemWidth;
	private final int itemHeight;
	/**
	 * Pool of Space fillers collected by removeAllItems and reused by populateMenu, so each
	 * rebuild can skip allocating new gaps.
	 */
	private final Queue<View> spaces;
	private final SparseArray<MenuItemViewHolder> itemsMap;
	/**
	 * Cleared and refilled on every populateMenu; the popup adapter reads it directly, so the
	 * popup always shows the latest spillover.
	 */
	private final List<MenuItemViewHolder> overflowList;

	@SuppressWarnings("unused") public MenuGridLayout(Context context) {
		this(context, null);
	}

	public MenuGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		itemsMap = new SparseArray<>();
		spaces = new ArrayDeque<>();
		overflowList = new ArrayList<>();

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuToolbar);
		// The fallback of 88 is in pixels, while the height is converted from dp.
		itemWidth = typedArray.getDimensionPixelSize(0, 88);
		typedArray.recycle();
		itemHeight = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT);

		setColumnCount(COLUMN_COUNT);
		setOrientation(HORIZONTAL);
	}

	@Override public void clearActions() {
		itemsMap.clear();
		removeAllItems();
	}

	@Override public void disableActions() {
	}

	@Override public void setMenu(List<ToolbarItem> items) {
		setMenu(items, null);
	}

	@Override public void setMenu(List<ToolbarItem> items, @Nullable UIOptions uiOptions) {
		createMenu(items, uiOptions);
		populateMenu();
	}

	@SuppressWarnings("deprecation")
	@Override public void setOnClickHandler(OnClickHandler handler) {
		onClickHandler = handler;
		// The overflow button is skipped because its click must open the popup rather than reach
		// the handler.
		MenuItemViewHolder overflowVh = itemsMap.get(R.id.menu_functions_overflow_item);
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if (childView instanceof ForegroundTextView && (overflowVh == null || childView != overflowVh.getView())) {
				childView.setOnClickListener(handler);
				childView.setOnLongClickListener(handler);
			}
		}
	}

	@Override public void switchAction(int id, boolean enabled) {
		MenuItemViewHolder vh = itemsMap.get(id);
		// Rebuilding only on a real change keeps repeated calls with the same state from relaying
		// out the grid.
		if (vh != null && vh.isEnabled() != enabled) {
			vh.setEnabled(enabled);
			populateMenu();
		}
	}

	@Override public void switchActions(SparseBooleanArray batch) {
		// Collects every change first, so a batch of several toggles costs one rebuild at most.
		boolean needPopulate = false;
		int size = batch.size();
		for (int i = 0; i < size; i ++){
			MenuItemViewHolder vh = itemsMap.get(batch.keyAt(i));
			if (vh != null) {
				boolean enabled = batch.valueAt(i);
				if (vh.isEnabled() != enabled) {
					vh.setEnabled(enabled);
					needPopulate = true;
				}
			}
		}
		if (needPopulate) {
			populateMenu();
		}
	}

	@Override public void updateAction(int id, int number) {

	}

	/**
	 * With menu toolbar options, only listed items are kept and they receive that entry's order
	 * and position; the overflow item is kept even when unlisted so it can host the spillover.
	 * Without options every item is kept. Holders are added to whatever itemsMap already holds,
	 * and an equal id replaces the earlier holder.
	 */
	private void createMenu(List<ToolbarItem> items, UIOptions uiOptions) {
		for (ToolbarItem item : items) {
			ForegroundTextView view = new ForegroundTextView(getContext());
			final MenuItemViewHolder vh = new MenuItemViewHolder(view, item);
			if (uiOptions != null && uiOptions.hasMenuToolbar()) {
				int optionID = AppFunctions.toOptionID(vh.getItemId());
				UIOptions.ToolbarOptions toolbarItem = uiOptions.getMenuToolbarItem(optionID);
				if (toolbarItem != null) {
					vh.setPosition(toolbarItem.order, toolbarItem.position);
					itemsMap.put(vh.getItemId(), vh);
				} else if (vh.getItemId() == R.id.menu_functions_overflow_item) {
					itemsMap.put(vh.getItemId(), vh);
				}
			} else {
				itemsMap.put(vh.getItemId(), vh);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void populateMenu() {
		// With an empty itemsMap, the current children are left as they are.
		int itemsCount = itemsMap.size();
		if (itemsCount == 0) {
			return;
		}
		List<MenuItemViewHolder> tempList = new ArrayList<>(INITIAL_CAPACITY);
		boolean hasPositionOverMaxCapacity = false;

		// Spaces removed here return to the pool and are reused below.
		this.removeAllItems();
		overflowList.clear();

		//Collect enabled items and sort them by position/order priority
		for (int i = 0; i < itemsCount; i++) {
			MenuItemViewHolder vh = itemsMap.valueAt(i);
			if (vh.isEnabled() && vh.getItemId() != R.id.menu_functions_overflow_item) {
				tempList.add(itemsMap.valueAt(i));
				int position = vh.getPosition();
				// Set for positions of 12 or more, which overflow below.
				if (position >= 0 && position > MAX_GRID_CAPACITY - 1) {
					hasPositionOverMaxCapacity = true;
				}
			}
		}
		// Items with a fixed position sort by it, and unpositioned ones (-1) sort by order + 1000;
		// for example, position 3 weighs 3 while order 2 weighs 1002.
		Collections.sort(tempList, (o1, o2) -> {
			int weight1 = o1.getPosition() == -1 ? o1.getOrder() + 1000 : o1.getPosition();
			int weight2 = o2.getPosition() == -1 ? o2.getOrder() + 1000 : o2.getPosition();

			return weight1 - weight2;
		});

		//Place items on layout
		View[] displayList = new View[MAX_GRID_CAPACITY];
		int size = tempList.size();
		// xpos is the next candidate cell for unpositioned items, and maxPos is the highest cell
		// filled so far.
		int xpos = 0, maxPos = 0;

		for (int i = 0; i < size; i++) {
			MenuItemViewHolder vh = tempList.get(i);
			int position = vh.getPosition();
			// Cell 11 goes to the overflow item when more than 12 items are enabled or some
			// position is 12 or more.
			if (position == MAX_GRID_CAPACITY - 1 && (hasPositionOverMaxCapacity || size > MAX_GRID_CAPACITY)) {
				overflowList.add(vh);
			} else if (position > MAX_GRID_CAPACITY - 1) {
				//Yes, that happens if we have too many items and some items with a max position
				overflowList.add(vh);
			} else if (position != -1) {
				//Place items with predefined position on menu
				displayList[position] = vh.getView();
				maxPos = Math.max(position, maxPos);
			} else if (xpos == MAX_GRID_CAPACITY - 1) {
				//Set single vacant place
				if (!hasPositionOverMaxCapacity && size <= MAX_GRID_CAPACITY) {
					//push 'em all 'till the end
					displayList[xpos] = vh.getView();
					maxPos = Math.max(xpos, maxPos);
					// The loop stops once cell 11 has been filled and nothing overflows.
					break; //Break me out
				} else {
					//to cage 'em all
					overflowList.add(vh);
				}
			} else if (xpos > MAX_GRID_CAPACITY - 1) {
				//Yes, that happens if we have too many items
				overflowList.add(vh);
			} else {
				// Skips cells already taken by positioned items placed earlier in the loop.
				while (displayList[xpos] != null) {
					xpos++;
				}
				//press one back
				if (xpos >= MAX_GRID_CAPACITY - 1) {
					// When the scan reaches cell 11 or beyond, i-- runs the same item again with
					// the new xpos, so the cell-11 or overflow branches handle it.
					i--;
				} else {
					displayList[xpos++] = vh.getView();
					// xpos has already moved past the filled cell, hence xpos - 1.
					maxPos = Math.max(xpos - 1, maxPos);
				}
			}
		}

		Drawable bg = UiUtils.getDrawable(getContext(), R.attr.background_key_white);
		// If anything overflowed, the grid always extends to cell 11 so the overflow button gets
		// its slot.
		maxPos = overflowList.size() > 0 ? MAX_GRID_CAPACITY - 1 : maxPos;

		// Each cell up to maxPos gets a view in order: placed actions get the handler, the last
		// cell holds the overflow button when needed, and gaps get a Space so later cells keep
		// their columns.
		for (int i = 0; i <= maxPos; i++) {
			View v = displayList[i];
			if (v != null) {
				v.setOnClickListener(onClickHandler);
				v.setOnLongClickListener(onClickHandler);
			} else if (i == maxPos && overflowList.size() > 0) {
				MenuItemViewHolder vh = itemsMap.get(R.id.menu_functions_overflow_item);
				if (vh == null) {
					// Without an overflow holder, nothing is added for this cell.
					continue;
				}
				v = vh.getView();
				// Opens the popup listing overflowList instead of calling the handler.
				v.setOnClickListener(view -> showOverflowPopupMenu(view));
			} else {
				v = spaces.size() > 0 ? spaces.poll() : new Space(getContext());
			}
			v.setBackground(bg);
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = itemWidth;
			lp.height = itemHeight;
			lp.setGravity(Gravity.FILL_VERTICAL);
			addView(v, lp);
		}

		// The cast requires FrameLayout layout params, and the parent view must carry an
		// AnchorPointBehavior.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		View parent = (View) getParent();
		AnchorPointBehavior<View> anchorPointBehavior = AnchorPointBehavior.from(parent);

		int minHeight = anchorPointBehavior.getMinHeight() - itemHeight;
		int newHeight;
		int oldHeight = params.height;

		// A maxPos of 0–3 gives one row, 4–7 two rows and 8–11 three rows; for example, maxPos 5
		// gives max(2 × itemHeight, minHeight).
		if (maxPos < COLUMN_COUNT) {
			newHeight = Math.max(itemHeight, minHeight);
		} else if (maxPos < COLUMN_COUNT * 2) {
			newHeight = Math.max(itemHeight * 2, minHeight);
		} else if (maxPos < COLUMN_COUNT * 3) {
			newHeight = Math.max(itemHeight * 3, minHeight);
		} else {
			newHeight = params.height;
		}
		if (oldHeight != newHeight) {
			// setStateNotExpanded is also called on the behaviour when the minimum height is the
			// one chosen.
			if (newHeight == minHeight) {
				anchorPointBehavior.setStateNotExpanded();
			}
			params.height = newHeight;
			setLayoutParams(params);
		}
	}

	private void removeAllItems() {
		// Walks backwards so that removeViewAt doesn't shift the indices still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View view = getChildAt(i);
			if (view instanceof Space) {
				spaces.add(view);
			}
			removeViewAt(i);
		}
	}

	@SuppressWarnings("deprecation")
	private void showOverflowPopupMenu(View v) {
		ContextThemeWrapper context = new ContextThemeWrapper(getContext(), R.style.FuturePos_Light);
		ListPopupWindow popupMenu = new ListPopupWindow(context);
		OverflowMenuAdapter adapter = new OverflowMenuAdapter(context);

		popupMenu.setAdapter(adapter);
		popupMenu.setModal(true);
		popupMenu.setOnItemClickListener((parent, view, position, id) -> {
			popupMenu.dismiss();

			if (onClickHandler != null) {
				// getView set each row's id to the item id, so the handler receives the overflowed
				// action's id as a short tap.
				onClickHandler.onClick(view.getId(), OnActionClickListener.SHORT_TAP, view.getTag());
			}
		});

		final int menuMinWidth = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 160);
		// The popup is as wide as its widest measured row, but never narrower than 160 dp.
		int w = UiUtils.measurePopupMenuContentWidth(getContext(), adapter);
		if (w < menuMinWidth) {
			w = menuMinWidth;
		}
		popupMenu.setContentWidth(w);

		popupMenu.setAnchorView(v);
		popupMenu.setVerticalOffset(-32);
		popupMenu.show();
	}

	private class OverflowMenuAdapter extends BaseAdapter {
		private final Context   context;
		private final int       padding;

		OverflowMenuAdapter(Context context) {
			this.context = context;
			this.padding = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 8);
		}

		@Override public int getCount() {
			return overflowList.size();
		}

		@Override public Object getItem(int position) {
			return overflowList.get(position);
		}

		@Override public long getItemId(int position) {
			return overflowList.get(position).getItemId();
		}

		@SuppressWarnings("deprecation")
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, so every field set below must be reset for each position.
			TextView v = (TextView) convertView;
			if (v == null) {
				v = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
			}
			final MenuItemViewHolder viewHolder = overflowList.get(position);
			v.setId(viewHolder.getItemId());
			v.setText(viewHolder.getTitle());
			// Rows without an alternate icon have any recycled icon cleared.
			int iconId = viewHolder.getItem().alternateIconId;
			if (iconId != 0) {
				Drawable d = AppCompatResources.getDrawable(context, iconId);
				v.setCompoundDrawablePadding(padding);
				v.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			return v;
		}
	}
}
