package nl.miribex.mpos.ui.menu.chooser;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.tree.TreeNode;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.ui.menu.accordion.MenuViewAdapter;
import nl.miribex.mpos.utils.OnClickHandler;

import org.apache.commons.lang3.ObjectUtils;

/**
 * One page of the category pager.
 * <p>
 * The page shows either a single button grid with the items of the menu tree,
 * or a left grid (one column) with the sub-categories and a right grid with
 * the items of the selected sub-category.
 * <p>
 * Clicking a sub-category shows its items in the right grid.
 * Clicks and long clicks on other items are forwarded to the click handler.
 */
public class PageChooserView extends LinearLayout
{
    private final RecyclerView mLeftGrid;
    private final RecyclerView mRightGrid;

    private TreeNode<MenuItem> mMenuTree;
    private MenuResources mMenuResources;
    private OnClickHandler mOnClickHandler;
    private CapacityData mProductData;

    public PageChooserView(Context context)
    {
        this(context, null);
    }

    public PageChooserView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflate the required layout
        LayoutInflater.from(context).inflate(R.layout.view_menu_chooser2, this, true);
        mLeftGrid = (RecyclerView) findViewById(R.id.menu_left_recycler_view);
        mLeftGrid.setHasFixedSize(true);
        mRightGrid = (RecyclerView) findViewById(R.id.menu_right_recycler_view);
        mRightGrid.setHasFixedSize(true);
    }

    /**
     * Gets the selected menu item of the view.
     *
     * @return the choosed item, or -1 if none selected
     */
    public int getSelectedItem()
    {
        // Selection lives in the left grid in both layouts. Returns -1 while no adapter is set.
        final MenuViewAdapter adapter = (MenuViewAdapter) mLeftGrid.getAdapter();
        return adapter != null ? adapter.getSelectedItem() : -1;
    }

    /**
     * (Re-)fills the complete view.
     *
     * @param menuResources the shared resources
     * @param menuTree      the tree that can be drawn as buttons
     * @param productData   the product data
     */
    public void setData(MenuResources menuResources, TreeNode<MenuItem> menuTree, CapacityData productData)
    {
        mMenuResources = menuResources;
        mMenuTree = menuTree;
        mProductData = productData;

        buildMenu();
    }

    /**
     * Updates only the product data of the visible item grid, without rebuilding the menu.
     *
     * @param productData the product data
     */
    public void setData(CapacityData productData)
    {
        this.mProductData = productData;
        // Only the visible item grid gets new stock. In the two-grid layout that is the right
        // grid, so the sub-category buttons on the left keep the stock they were built with.
        if (mRightGrid.getVisibility() == VISIBLE) {
            if (mRightGrid.getAdapter() != null) {
                ((MenuViewAdapter) mRightGrid.getAdapter()).setData(productData);
            }
        } else {
            if (mLeftGrid.getAdapter() != null) {
                ((MenuViewAdapter) mLeftGrid.getAdapter()).setData(productData);
            }
        }
    }

    /**
     * Sets the handler for clicks on menu items.
     *
     * @param clickHandler the view click handler
     */
    public void setOnClickHandler(OnClickHandler clickHandler)
    {
        this.mOnClickHandler = clickHandler;
    }

    private void buildMenu()
    {
        // Without a tree both grids are cleared and their visibility is left as it is.
        if (mMenuTree == null) {
            // Without a menu tree both grids are cleared.
            mLeftGrid.setAdapter(null);
            mRightGrid.setAdapter(null);

        }// Only one menu level -> a single grid with the items.
        else if (mMenuTree.isLeaf() || mMenuTree.isLastBranch()) {
            mLeftGrid.setLayoutManager(new GridLayoutManager(getContext(), mMenuResources.maxColumnCount()));
            // The pool comes from the shared MenuResources, so item views can be recycled between
            // pages.
            mLeftGrid.setRecycledViewPool(mMenuResources.recyclerViewPool());
            mLeftGrid.setAdapter(new MenuViewAdapter(mMenuResources, mMenuTree, mProductData, (id, longClick, menuItem, productItem) -> onMenuItemClick(id, longClick, menuItem, productItem)));

            // Only the left grid is used
            mRightGrid.setVisibility(GONE);

        } else {

            // Enable the left grid with sub-menu buttons in a single column.
            mLeftGrid.setLayoutManager(new GridLayoutManager(getContext(), 1));
            mLeftGrid.setRecycledViewPool(mMenuResources.recyclerViewPool());
            mLeftGrid.setAdapter(new MenuViewAdapter(mMenuResources, mMenuTree, mProductData, (id, longClick, menuItem, productItem) -> onMenuItemClick(id, longClick, menuItem, productItem)));
            MenuViewAdapter leftAdapter = (MenuViewAdapter) mLeftGrid.getAdapter();
            // The first sub-category starts selected, matching the right grid, which is filled
            // with the first child below.
            leftAdapter.setSelectedItem(0);

            // For example, a maximum of 4 columns gives the left grid 1 and the right grid 3. With
            // a maximum of 1, both grids have one column.
            int cols = mMenuResources.maxColumnCount();
            if (cols > 1) {
                // Number of columns (grid cells) is reduced by 1 to have a proper
                // size/width distribution between the left and right grids.
                // The left grid always has 1 column. The right grid has all others.
                cols--;
            }

            mRightGrid.setVisibility(VISIBLE);
            mRightGrid.setLayoutManager(new GridLayoutManager(getContext(), cols));
            mRightGrid.setRecycledViewPool(mMenuResources.recyclerViewPool());
            mRightGrid.setAdapter(new MenuViewAdapter(mMenuResources, mMenuTree.children().get(0), mProductData, (id, longClick, menuItem, productItem) -> onMenuItemClick(id, longClick, menuItem, productItem)));

            // Adjust column width weight to fill available space
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRightGrid.getLayoutParams();
            // The weight equals the right grid's column count, so its width grows with its number
            // of columns.
            lp.weight = cols;
            mRightGrid.setLayoutParams(lp);
        }
    }

    /**
     * Handles the click of an item.
     * Required to draw the sub-item menu in the right column.
     *
     * @param longPress   on a long press event, the product menu should open
     * @param menuItem    the clicked item data
     * @param productItem the product data related to the item (or null)
     */
    private void onMenuItemClick(int id, boolean longPress, MenuItem menuItem, ProductCapacity productItem)
    {
        // The item and its capacity are keyed by view ids for the click handler. The capacity may
        // be null.
        final SparseArray<Object> data = new SparseArray<>(2);
        data.put(R.id.menu_item, menuItem);
        data.put(R.id.capacity, productItem);

        // A long press is forwarded to the click handler.
        if (longPress) {
            if (mOnClickHandler != null) {
                // Long presses and plain clicks go to the same handler and are told apart only by
                // the third argument, 2 here and 1 below.
                mOnClickHandler.onActionClick(id, -1, OnActionClickListener.LONG_TAP, data);
            }
        } else {
            // A sub-menu item shows its items in the right grid.
            if (menuItem.hasAttribute(MenuItem.Attribute.MENU)) {
                // Ignore a click on the sub-menu that is already selected
                final MenuViewAdapter leftMenuAdapter = (MenuViewAdapter) mLeftGrid.getAdapter();
                final TreeNode<MenuItem> selectedItem = leftMenuAdapter.getSelectedTreeNode();
                if (selectedItem != null) {
                    // A click on the sub-category that is already selected does nothing.
                    if (ObjectUtils.notEqual(menuItem, selectedItem.getData())) {
                        // Find the (sub-)TreeNode<MenuItem> that belongs to the selected item, so that
                        // it can be set to the right grid as sub-menu.
                        for (int n = 0; n < mMenuTree.children().size(); n++) {
                            // The clicked item is matched against the children by equals. The
                            // match replaces the right grid's adapter and moves the left
                            // selection, and the right grid keeps its layout manager and column
                            // count.
                            final TreeNode<MenuItem> node = mMenuTree.children().get(n);
                            if (ObjectUtils.equals(menuItem, node.getData())) {
                                // Set the sub-menu to the right grid
                                mRightGrid.setAdapter(new MenuViewAdapter(mMenuResources, node, mProductData, (idx, longClick, item, captyItem) -> onMenuItemClick(idx, longClick, item, captyItem)));
                                leftMenuAdapter.setSelectedItem(n);
                            }
                        }
                    }
                }
            } else {
                // Forward the clicked item, it's handled by a higher level ClickHandler
                if (mOnClickHandler != null) {
                    mOnClickHandler.onActionClick(id, -1, OnActionClickListener.SHORT_TAP, data);
                }
            }
        }
    }
}
