/*
 * Shows a menu as swipeable pages, with one PageAccordionView for each child of the menu root, or
 * a single page when the root has the SEARCH attribute. The constructor takes its dependencies
 * from the owning fragment's object graph and then wires up the pager. Full setData calls pass
 * menu and capacity data to the inner adapter, skip the work when every timestamp is unchanged,
 * and give the pager to the owner view unless search mode is on. Saved state keeps the current
 * page and both mode flags, and the next full data load applies the stored page once.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.tree.TreeNode;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.FragmentView;
import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.ui.menu.StockMenuWidget;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

@SuppressLint("ViewConstructor")
public class AccordionPagerView extends FrameLayout implements StockMenuWidget {

	private final ViewPager pager;
	private final MenuPagerAdapter adapter;
	/**
	 * -1 means no page is waiting to be restored; restored state sets it, and the next full
	 * setData call uses it up.
	 */
	private int savedCurrentPosition = -1;

	@Inject
	OnClickHandler onClickHandler;
	@Inject
	Settings settings;
	@Inject
	FragmentView ownerView;

	public AccordionPagerView(Fragment owner) {
		super(owner.getActivity());
		// Injection has to come before inflation, because the reload button below needs
		// onClickHandler.
		if (!(owner instanceof HasObjectGraph))
			throw new IllegalStateException("Owner must have an object graph to provide required dependencies");
		((HasObjectGraph) owner).getObjectGraph().inject(this);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View root = inflater.inflate(R.layout.fragment_menu_accordion, this, true);
		pager = (ViewPager) root.findViewById(R.id.menu_pager);
		adapter = new MenuPagerAdapter();
		pager.setAdapter(adapter);

		View bRefreshMenu = root.findViewById(R.id.bReloadMenu);
		// The reload button is optional in the layout; when it is absent, no listener is set.
		if (bRefreshMenu != null)
			bRefreshMenu.setOnClickListener(onClickHandler);
	}

	private boolean searchMode;
	private boolean stockEditorMode;

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		this.savedCurrentPosition = ss.currentPosition;
		this.searchMode = ss.searchMode;
		this.stockEditorMode = ss.stockEditorMode;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, this);
	}

	@Override
	public void setData(MenuData menu, CapacityData capacity, boolean force) {
		// Unless forced, the update is skipped only when the menu timestamp and both capacity
		// timestamps all match the held data, so menu and capacity must be non-null here. A
		// changed stock timestamp alone is enough to rebuild every page.
		if (!force) {
			boolean menuIsActual = adapter.menuData != null
				&& adapter.menuData.lastUpdateTimestamp == menu.lastUpdateTimestamp;
			boolean capacityIsActual = adapter.productData != null
				&& adapter.productData.getLastStockUpdateTimestamp() == capacity.getLastStockUpdateTimestamp()
				&& adapter.productData.getLastSmartTapUpdateTimestamp() == capacity.getLastSmartTapUpdateTimestamp();

			if (menuIsActual && capacityIsActual)
				return; // no changes anyway
		}
		adapter.setData(menu, capacity);
		// The page is restored after the adapter has its data, so the index refers to pages that
		// are loaded.
		if (savedCurrentPosition >= 0) {
			pager.setCurrentItem(savedCurrentPosition);
			savedCurrentPosition = -1;
		}
		// The owner view receives null in search mode and the pager otherwise; a mode change takes
		// effect only on the next full setData.
		if (searchMode)
			ownerView.setViewPager(null);
		else
			ownerView.setViewPager(pager);
	}

	@Override
	public void setData(CapacityData capacity) {
		// Capacity-only updates apply once a menu is loaded, and only when a timestamp differs;
		// they push the new data into existing pages without rebuilding them.
		if (adapter.menuData != null) {
			if (adapter.productData.getLastStockUpdateTimestamp() != capacity.getLastStockUpdateTimestamp()
				|| adapter.productData.getLastSmartTapUpdateTimestamp() != capacity.getLastSmartTapUpdateTimestamp())
				adapter.setData(capacity);
		}
	}

	@Override
	public boolean hasData() {
		return adapter.getCount() > 0;
	}

	@Override
	public void setSearchMode(boolean enable) {
		if (searchMode != enable) {
			searchMode = enable;
		}
	}

	@Override
	public void setStockEditorMode(boolean enable) {
		// The flag is read only when MenuResources is first created, so a change after the first
		// full data load does not reach the pages.
		stockEditorMode = enable;
	}

	int getCurrentPosition() {
		return pager.getCurrentItem();
	}

	private class MenuPagerAdapter extends PagerAdapter {
		private MenuData menuData;
		private CapacityData productData;
		private MenuResources menuResources;

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Page count is 0 without data, 1 for a search root, and otherwise the number of
			// children of the root.
			if (menuData == null)
				return 0;
			if (menuData.menu.getData().hasAttribute(MenuItem.Attribute.SEARCH))
				return 1;
			return menuData.menu.children().size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so each
			// full data load rebuilds them all.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			TreeNode<MenuItem> node = menuData.menu.getData().hasAttribute(MenuItem.Attribute.SEARCH)
				? menuData.menu : menuData.menu.children().get(position);
			MenuItem menuItem = node.getData();
			return UiUtils.formatMenuItemTitle(menuItem);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PageAccordionView view = new PageAccordionView(getContext());
			view.setTag(Integer.valueOf(position));
			view.setOnClickHandler(onClickHandler);
			container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			if (menuData.menu.getData().hasAttribute(MenuItem.Attribute.SEARCH))
				view.setData(menuResources, menuData.menu, productData);
			else
				view.setData(menuResources, menuData.menu.children().get(position), productData);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		void setData(MenuData newMenu, CapacityData newCapacity) {
			if (menuResources == null)
				menuResources = new MenuResources(getContext(), settings, stockEditorMode);
			menuData = newMenu;
			productData = newCapacity;
			notifyDataSetChanged();
		}

		void setData(CapacityData capacity) {
			productData = capacity;
			// Only pages that exist as pager children now are updated; pages created later pick up
			// productData through instantiateItem.
			for (int i = 0, count = pager.getChildCount(); i < count; i++) {
				View childView = pager.getChildAt(i);
				if (childView instanceof PageAccordionView)
					((PageAccordionView) childView).setData(productData);
			}
		}
	}

	/**
	 * The parcel holds the super state, then the position, then the two flags as 1 or 0; the
	 * reading constructor must read them in the same order that writeToParcel writes them.
	 */
	private static class SavedState extends View.BaseSavedState {
		final int currentPosition;
		final boolean searchMode;
		final boolean stockEditorMode;
		@SuppressWarnings("UnusedDeclaration")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		SavedState(Parcelable superState, AccordionPagerView view) {
			super(superState);
			this.currentPosition = view.getCurrentPosition();
			this.searchMode = view.searchMode;
			this.stockEditorMode = view.stockEditorMode;
		}

		SavedState(Parcel in) {
			super(in);
			this.currentPosition = in.readInt();
			this.searchMode = in.readInt() > 0;
			this.stockEditorMode = in.readInt() > 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(currentPosition);
			out.writeInt(searchMode ? 1 : 0);
			out.writeInt(stockEditorMode ? 1 : 0);
		}
	}

}
