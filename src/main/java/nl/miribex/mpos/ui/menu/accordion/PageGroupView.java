/*
 * Shows one category as an optional header item above a grid RecyclerView of its children, with
 * the column count taken from PageInfo. setConfiguration must run before setData; without a
 * PageInfo, setData and setStockData return without doing anything. The header and grid are
 * created once and reused, and later setData calls swap the tree into the existing
 * MenuViewAdapter. Item taps become OnClickHandler actions that carry the menu item and its stock
 * entry. A header tap asks the parent PageAccordionView to collapse the column.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.tree.TreeNode;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.menu.chooser.MenuChooserItemView;
import nl.miribex.mpos.utils.OnClickHandler;

/**
 * Single row view of the menu page.
 */
public class PageGroupView extends LinearLayout {
    /**
     * The grid is created on the first setData that gets past the PageInfo check.
     */
    private RecyclerView itemsGrid;
    private OnClickHandler mOnClickHandler;

    /**
     * This is null while the header is hidden.
     */
    private MenuChooserItemView categoryView;
    private PageInfo pageInfo;
    private boolean showCategory;

    public PageGroupView(Context context) {
        super(context);
        // Vertical orientation stacks the header above the grid.
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setConfiguration(PageInfo pageInfo, boolean showCategory) {
        this.pageInfo = pageInfo;
        this.showCategory = showCategory;
    }

    public void setData(@Nullable TreeNode<MenuItem> menuTree, @Nullable CapacityData productData) {
        if (pageInfo == null)
            return; // The page info has not been set, stop here.

        // If the category is hidden or there is no data
        if (!showCategory || menuTree == null) {
            // If the category view already exists remove it
            if (categoryView != null) {
                // The header is removed when it is switched off or there is no tree, and it is
                // recreated on a later setData that shows it.
                removeView(categoryView);
                categoryView = null;
            }
        }
        else {
            if (categoryView == null) {
                categoryView = new MenuChooserItemView(getContext());
                categoryView.setId(R.id.menu_category_item);
                // The header is always drawn as selected, which marks the category currently open.
                categoryView.setAlwaysSelected(true);
                categoryView.setPresentationCode(pageInfo.menuResources.productPresentationCode());
                // Inserting at index 0 keeps the header above the grid, even when the grid was
                // added earlier.
                addView(categoryView, 0, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    pageInfo.menuItemHeaderHeight
                ));
            }
            // The category header shows no stock entry.
            categoryView.setData(pageInfo.menuResources, menuTree.getData(), null, false);
            // A header tap collapses the open column, but only when this view sits directly inside
            // a PageAccordionView.
            categoryView.setOnClickListener(v -> {
                if (getParent() instanceof PageAccordionView) {
                    ((PageAccordionView) getParent()).collapseColumn();
                }
            });
        }

        if (itemsGrid == null) {
            itemsGrid = new RecyclerView(getContext());
            itemsGrid.setHasFixedSize(true);
            // The column count is set when the grid is created and stays fixed while the grid is
            // reused.
            itemsGrid.setLayoutManager(new GridLayoutManager(getContext(), pageInfo.columnCount));
            // The view pool comes from MenuResources, so item views can be reused across grids
            // that share those resources.
            itemsGrid.setRecycledViewPool(pageInfo.menuResources.recyclerViewPool());
            addView(itemsGrid, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }

        // If the product grid already exists - just replace the menu tree
        MenuViewAdapter adapter = (MenuViewAdapter) itemsGrid.getAdapter();
        // Reusing the adapter keeps the grid and its views, and only replaces the tree and stock
        // data.
        if (adapter != null) {
            adapter.setData(menuTree, productData);
        }
        else {
            // onMenuItemClick matches OnMenuClickListener, so every item tap goes through the
            // wrapping below.
            itemsGrid.setAdapter(new MenuViewAdapter(
                    pageInfo.menuResources,
                    menuTree,
                    productData,
                    this::onMenuItemClick));
        }
        // Save category name in the tag
        itemsGrid.setTag((menuTree != null) ? menuTree.getData().title() : "");
    }

    public void setStockData(@Nullable CapacityData productData) {
        if (pageInfo == null)
            return; // The page info has not been set, stop here.

        // Only the rows whose stock entry changed are refreshed, as decided by the adapter.
        MenuViewAdapter adapter = (MenuViewAdapter) itemsGrid.getAdapter();
        if (adapter != null) {
            adapter.setData(productData);
        }
    }

    public void setOnClickHandler(OnClickHandler value) {
        mOnClickHandler = value;
    }

    private void onMenuItemClick(@IdRes int sender, boolean longClick, MenuItem menuItem, ProductCapacity productItem) {
        // The extras are keyed by resource ids, so the receiver reads the item under
        // R.id.menu_item and the stock entry under R.id.capacity.
        SparseArray<Object> extra = new SparseArray<>(2); // Меню/продукт
        extra.put(R.id.menu_item, menuItem);
        extra.put(R.id.capacity, productItem);
        if (mOnClickHandler != null) {
            // The tap kind comes from the long-click flag; with no handler set, the tap is
            // dropped.
            mOnClickHandler.onActionClick(sender, -1, longClick ? OnActionClickListener.LONG_TAP : OnActionClickListener.SHORT_TAP, extra);
        }
    }
}
