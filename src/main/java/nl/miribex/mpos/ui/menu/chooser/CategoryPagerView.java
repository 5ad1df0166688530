package nl.miribex.mpos.ui.menu.chooser;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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

/**
 * Pager view of the menu. It shows one page for each top-level category,
 * or a single page with the results when the menu is a search result.
 */
@SuppressLint("ViewConstructor")
public class CategoryPagerView extends FrameLayout implements StockMenuWidget
{
    private final ViewPager pager;
    private final ChooserPagerAdapter adapter;

    private int savedPagerPosition;
    private boolean searchMode;
    private boolean stockEditorMode;

    @Inject Settings settings;
    @Inject FragmentView  ownerView;
    @Inject OnClickHandler onClickHandler;

    public CategoryPagerView(Fragment hostingFragment, boolean panelVisible)
    {
        super(hostingFragment.getActivity());

        // Injection must come before anything below, because onClickHandler is attached to the
        // reload button and settings and ownerView are used by the adapter and setData.
        if (!(hostingFragment instanceof HasObjectGraph)) {
            throw new IllegalStateException("Owner must have an object graph to provide menu-level dependencies");
        }
        ((HasObjectGraph)hostingFragment).getObjectGraph().inject(this);

        // With attachToRoot true the inflater returns this view itself, so rootView and this are
        // the same parent.
        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_menu_items, this, true);

        // Animate changes to view hierarchy
        final LayoutTransition transitioner = new LayoutTransition();
        transitioner.setDuration(150);
        setLayoutTransition(transitioner);

        if (UiUtils.isTablet(getContext())) {
            // Look up the right attribute for the background drawable and set it
            final int[] attrs = new int[]{R.attr.panel_background};
            final TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
            final Drawable panelBackground = ta.getDrawable(0);
            // The drawable is read before recycle(), because the TypedArray may not be used after
            // it is recycled. If the theme does not set the attribute, the background is cleared.
            ta.recycle();

            setBackground(panelBackground);
        }

        pager = (ViewPager) rootView.findViewById(R.id.menu_pager);
        adapter = new ChooserPagerAdapter();
        // The adapter starts without menu data, so the pager has no pages until the first setData.
        pager.setAdapter(adapter);

        // The layout may contain a "reload menu" button
        final View reloadBtn = rootView.findViewById(R.id.bReloadMenu);
        if (reloadBtn != null) {
            reloadBtn.setOnClickListener(onClickHandler);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Any state not written by this view is passed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // The page is not applied here because the pages do not exist yet. It is applied on the
        // next setData. -1 means nothing is pending; the initial 0 selects the first page.
        savedPagerPosition = ss.currentPage;
        searchMode = ss.searchMode;
        stockEditorMode = ss.stockEditorMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        // Takes a snapshot of the pager, the selection and the mode flags at save time.
        return new SavedState(superState, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(MenuData menuData, CapacityData productData, boolean freshMenu)
    {
        // A fresh menu is always rebuilt. Otherwise the rebuild is skipped only when the menu
        // timestamp and both stock timestamps are unchanged. Before any data has been set it never
        // skips.
        if (!freshMenu) {
            final boolean menuUpdate = adapter.menuData != null && adapter.menuData.lastUpdateTimestamp == menuData.lastUpdateTimestamp;
            final boolean stockUpdate = adapter.productData != null && adapter.productData.getLastStockUpdateTimestamp() == productData.getLastStockUpdateTimestamp() &&
                    adapter.productData.getLastSmartTapUpdateTimestamp() == productData.getLastSmartTapUpdateTimestamp();
            if (menuUpdate && stockUpdate) {
                return;
            }
        }

        // Recreates every page, because getItemPosition always returns POSITION_NONE.
        adapter.setData(menuData, productData);

        // This runs after the data is set, so the pager has pages to select. The restored page is
        // applied once and then cleared, so later updates keep the page the user chose.
        if (savedPagerPosition >= 0) {
            pager.setCurrentItem(savedPagerPosition);
            savedPagerPosition = -1;
        }

        // Indicate that this widget should handle swiping events if not in search mode.
        if (searchMode) {
            // With null the owner does not send swipes to this pager, so one search page never
            // competes with the owner's swiping.
            ownerView.setViewPager(null);
        } else {
            ownerView.setViewPager(pager);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(CapacityData productData)
    {
        // A stock-only update is ignored until a menu has been set. It reaches the pages only when
        // the stock or SmartTap timestamp differs.
        if (adapter.menuData != null) {
            final boolean stockUpdate = adapter.productData.getLastStockUpdateTimestamp() != productData.getLastStockUpdateTimestamp() ||
                    adapter.productData.getLastSmartTapUpdateTimestamp() != productData.getLastSmartTapUpdateTimestamp();
            if (stockUpdate) {
                adapter.setData(productData);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasData()
    {
        // This is false before the first menu. It is also false for a menu whose root has no
        // children and no SEARCH attribute.
        return adapter.getCount() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSearchMode(boolean mode)
    {
        if (searchMode != mode) {
            // The mode only takes effect on the next setData, which chooses whether the owner gets
            // the pager. It is also saved with the state.
            searchMode = mode;
        }
    }

    /**
     * Sets the edit mode for the stock display
     *
     * @param mode true to show the stock editor
     */
    @Override
    public void setStockEditorMode(boolean mode)
    {
        // The adapter reads this mode only when it first creates its MenuResources, so pages use
        // the value in effect at the first setData.
        stockEditorMode = mode;
    }

    private int getSelectedPage()
    {
        return pager.getCurrentItem();
    }

    private int getSelectedItem()
    {
        // Returns -1 while there are no pages or no primary page. Otherwise it asks the page last
        // reported as primary.
        if (adapter.getCount() > 0 && adapter.getPrimaryView() != null) {
            return adapter.getPrimaryView().getSelectedItem();
        } else {
            return -1;
        }
    }

    private boolean isPanelExpanded()
    {
        return pager.getVisibility() == VISIBLE;
    }

    /**
     * The savedState is used to remember the state of this Pager view
     */
    private static class SavedState extends BaseSavedState
    {
        final int currentPage;
        final int selectedItem;
        final boolean panelExpanded;
        final boolean searchMode;
        final boolean stockEditorMode;

        /**
         * Fields are read in the same order writeToParcel writes them: two ints, then three
         * booleans stored as ints.
         */
        SavedState(Parcel in)
        {
            super(in);
            currentPage = in.readInt();
            selectedItem = in.readInt();
            // Booleans are written as 1 or 0, so any value above 0 reads back as true.
            panelExpanded = in.readInt() > 0;
            searchMode = in.readInt() > 0;
            stockEditorMode = in.readInt() > 0;
        }

        SavedState(Parcelable superState, CategoryPagerView pagerView)
        {
            super(superState);

            this.currentPage = pagerView.getSelectedPage();
            this.selectedItem = pagerView.getSelectedItem();
            this.panelExpanded = pagerView.isPanelExpanded();
            this.searchMode = pagerView.searchMode;
            this.stockEditorMode = pagerView.stockEditorMode;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(currentPage);
            out.writeInt(selectedItem);
            out.writeInt(panelExpanded ? 1 : 0);
            out.writeInt(searchMode ? 1 : 0);
            out.writeInt(stockEditorMode ? 1 : 0);
        }

        /**
         * Parcelable needs this CREATOR so the system can rebuild the state from the parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    /**
     * The Pager adapter provides the pages in the PageView. Intended, one page for each top-level menu.
     */
    private class ChooserPagerAdapter extends PagerAdapter
    {
        private MenuData menuData;
        private CapacityData productData;
        private MenuResources menuResources;
        private PageChooserView primaryView;

        /**
         * Destroys a page.
         *
         * @param container the view parent
         * @param position the position
         * @param view the view to destroy
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view)
        {
            container.removeView((View)view);
            if (primaryView == view) {
                primaryView = null;
            }
        }

        /**
         * Get the number of pages to create: one for each top-level category,
         * or a single page for search results.
         *
         * @return the number of pages
         */
        @Override
        public int getCount()
        {
            // Without menu data there are no pages.
            if (menuData == null)
                return 0;

            // A search root is shown as one page that holds the whole result tree, not one page
            // per child.
            if (menuData.menu.getData().hasAttribute(MenuItem.Attribute.SEARCH)) {
                // Single page is used to show search results
                return 1;
            } else {
                return menuData.menu.children().size();
            }
        }

        /**
         * Returns the item position, always 'none'
         *
         * @param object the object
         * @return always POSITION_NONE
         */
        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
            // notifyDataSetChanged, so no page keeps a previous menu.
            return POSITION_NONE;
        }

        /**
         * Get the title for the tab.
         *
         * @param position the position of the page
         * @return The name of the top-level category on that page
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            MenuItem item = menuData.menu.getData().hasAttribute(MenuItem.Attribute.SEARCH)
                    ? menuData.menu.getData()
                    : menuData.menu.children().get(position).getData();
            return UiUtils.formatMenuItemTitle(item);
        }

        /**
         * Instantiates a page at the given position.
         *
         * @param container the view parent
         * @param position the position of the page to create
         * @return The filled Page view
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            final PageChooserView pageView = new PageChooserView(CategoryPagerView.this.getContext());
            pageView.setTag(position);
            pageView.setOnClickHandler(onClickHandler);
            container.addView(pageView);

            if (menuData.menu.getData().hasAttribute(MenuItem.Attribute.SEARCH)) {
                // Single page containing all search results
                pageView.setData(menuResources, menuData.menu, productData);
            } else {
                // Page for the top-level category at this position
                pageView.setData(menuResources, menuData.menu.children().get(position), productData);
            }

            return pageView;
        }

        /**
         * Is the view from this object?
         *
         * @param view the view
         * @param object the object
         * @return true if it is from that object
         */
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The page view is itself the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {

            // We need to remember the primary view to allow primaryView.getSelectedItem() at other moments
            if (primaryView != object) {
                // The ViewPager reports the primary page here. The last one reported is kept so
                // the selected item can be read when state is saved.
                primaryView = (PageChooserView) object;
            }
        }

        PageChooserView getPrimaryView()
        {
            return primaryView;
        }

        /**
         * Sets the menu/product data.
         * This will cause a redraw.
         *
         * @param menuData the full menu data
         * @param productData the products data
         */
        void setData(MenuData menuData, CapacityData productData)
        {
            // MenuResources are created once and kept for later data sets, with the settings and
            // stock editor mode current at that moment.
            if (menuResources == null) {
                menuResources = new MenuResources(getContext(), CategoryPagerView.this.settings, stockEditorMode);
            }

            this.menuData = menuData;
            // This is stored before notifying, because instantiateItem reads these fields for each
            // page it creates.
            this.productData = productData;
            notifyDataSetChanged();
        }

        /**
         * Sets the product data.
         * This will cause an update of the stock data.
         *
         * @param productData the product data
         */
        void setData(CapacityData productData)
        {
            // The field is set first so pages created later receive the new stock data. The loop
            // only reaches pages currently attached to the pager.
            this.productData = productData;
            final int count = pager.getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = pager.getChildAt(i);
                if (child instanceof PageChooserView) {
                    ((PageChooserView) child).setData(this.productData);
                }
            }
        }
    }
}
