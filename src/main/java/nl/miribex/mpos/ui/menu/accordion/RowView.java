/*
 * Lays out one row of category columns in a FrameLayout. Each column is a header
 * MenuChooserItemView above a vertical RecyclerView of its items, placed with left and top margins
 * computed from PageInfo. Every child carries RowView.LayoutParams holding its type, row and
 * column. findView and removeColumnViews use these to find or drop a column's views, so
 * setColumnData updates existing views instead of adding copies. Header taps drive the parent
 * PageAccordionView, and item taps reach the OnClickHandler as actions. setPageInfo must be called
 * before setColumnData.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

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
public class RowView extends FrameLayout {
    private PageInfo mPageInfo;
    private OnClickHandler mOnClickHandler;

    @SuppressWarnings("unused")
    public RowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowView(Context context) {
        super(context);
        float densityMultiplier = getResources().getDisplayMetrics().density;
        // This converts 4dp to pixels, rounded to the nearest pixel: at density 2.0 it gives 8.5,
        // which truncates to 8.
        int padding = (int) (4 * densityMultiplier + 0.5f); // 4dp
        setPadding(padding, padding, padding, padding);
    }

    public void setColumnData(int row, int column, TreeNode<MenuItem> menuTree, CapacityData productData) {
        // Column widths and margins all come from PageInfo, so nothing can be placed without it.
        if (mPageInfo == null)
            throw new IllegalStateException("Menu resources are not provided");
        if (column < 0 || column > mPageInfo.columnCount)
            throw new IllegalArgumentException("Incorrect column number: " + column);

        if (menuTree == null) {
            // A null tree removes both the header and the grid of that column.
            removeColumnViews(column);
        }
        else {
            // Add/update header
            View headerView = findView(LayoutParams.HEADER, column);
            if (headerView != null) {
                ((MenuChooserItemView) headerView).setData(mPageInfo.menuResources, menuTree.getData(), null, false);
            }
            else {
                MenuChooserItemView hv = new MenuChooserItemView(getContext());
                hv.setId(R.id.action_menu_header);
                hv.setPresentationCode(mPageInfo.menuResources.productPresentationCode());
                // The row and column are read from the view's own LayoutParams at tap time, not
                // captured from this call.
                hv.setOnClickListener(v -> {
                    LayoutParams lp = (LayoutParams) v.getLayoutParams();
                    if (getParent() instanceof PageAccordionView) {
                        PageAccordionView parent = (PageAccordionView) getParent();
                        // A tap on a header in the expanded row opens that single column; a tap in
                        // any other row expands that row instead.
                        if (parent.getExpandedRow() == lp.row) {
                            // For example, with 3 columns, row 1 and column 2 give child index 5,
                            // which expandColumn uses to index the tree's children.
                            int childIndex = mPageInfo.columnCount * lp.row + lp.column;
                            parent.expandColumn(lp.row, childIndex);
                        }
                        else {
                            parent.expandRow(lp.row);
                        }

                    }
                });
                hv.setData(mPageInfo.menuResources, menuTree.getData(), null, false);
                addView(hv, getHeaderLayoutParams(row, column));
            }

            // Add/update grid
            View menuView = findView(LayoutParams.MENU, column);
            if (menuView != null) {
                // The existing grid keeps its adapter, which receives the new tree and stock data.
                RecyclerView mv = (RecyclerView) menuView;
                ((MenuViewAdapter) mv.getAdapter()).setData(menuTree, productData);
                // Save category name in the tag
                mv.setTag(menuTree.getData().title());
            }
            else {
                RecyclerView mv = new RecyclerView(getContext());
                mv.setHasFixedSize(true);
                // The view pool is shared through MenuResources, as in PageGroupView, so item
                // views can be reused across columns.
                mv.setRecycledViewPool(mPageInfo.menuResources.recyclerViewPool());
                mv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                mv.setAdapter(new MenuViewAdapter(
                        mPageInfo.menuResources,
                        menuTree,
                        productData,
                        this::onMenuItemClick));
                // The grid is placed below its header through the top margin set in
                // getMenuLayoutParams.
                addView(mv, getMenuLayoutParams(row, column));
                // Save category name in the tag
                mv.setTag(menuTree.getData().title());
            }

        }
    }

    public void setStockData(@Nullable CapacityData productData) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // Headers are skipped; only the item grids backed by MenuViewAdapter get the new
            // stock.
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof MenuViewAdapter) {
                ((MenuViewAdapter) ((RecyclerView) v).getAdapter()).setData(productData);
            }
        }
    }

    /**
     * Обработчик нажатия
     *
     * @param value обработчик
     */
    public void setOnClickHandler(OnClickHandler value) {
        mOnClickHandler = value;
    }

    public void setPageInfo(PageInfo pageInfo) {
        mPageInfo = pageInfo;
    }

    private FrameLayout.LayoutParams getHeaderLayoutParams(int row, int column) {
        int width = mPageInfo.menuItemWidth;
        int height = mPageInfo.menuItemHeaderHeight;
        LayoutParams p = new LayoutParams(width, height, LayoutParams.HEADER, row, column);
        // Columns sit side by side by offset: with a width of 200, column 2 starts 400 pixels from
        // the left.
        p.leftMargin = width * column;
        return p;
    }

    private FrameLayout.LayoutParams getMenuLayoutParams(int row, int column) {
        int width = mPageInfo.menuItemWidth;
        int height = mPageInfo.menuItemListHeight;
        LayoutParams p = new LayoutParams(width, height, LayoutParams.MENU, row, column);
        p.leftMargin = width * column;
        // The top margin equals the header height, so the list starts just below its header.
        p.topMargin = mPageInfo.menuItemHeaderHeight;
        return p;
    }

    private View findView(int type, int column) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View v = getChildAt(i);
            // The cast relies on every child carrying RowView.LayoutParams, as the views added in
            // setColumnData do.
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            // Returns the first child that matches; setColumnData keeps at most one view per type
            // and column.
            if (lp.type == type && lp.column == column) {
                return v;
            }
        }
        return null;
    }

    private void onMenuItemClick(@IdRes int sender, boolean longClick, MenuItem menuItem, ProductCapacity productItem) {
        // The extras use the same keys as PageGroupView, so a handler treats taps from both views
        // alike.
        SparseArray<Object> extra = new SparseArray<>(2); // Меню/продукт
        extra.put(R.id.menu_item, menuItem);
        extra.put(R.id.capacity, productItem);
        if (mOnClickHandler != null) {
            mOnClickHandler.onActionClick(sender, -1, longClick ? OnActionClickListener.LONG_TAP : OnActionClickListener.SHORT_TAP, extra);
        }
    }

    private void removeColumnViews(int column) {
        // Iterate backwards so removals do not shift the remaining indices
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            // Both the header and the grid of the column are removed, whatever their type.
            if (lp.column == column) {
                removeView(v);
            }
        }
    }

    /**
     * Marks each child with its role (HEADER or MENU) and its grid position, so views can be found
     * later and header taps can work out which category they belong to.
     */
    static class LayoutParams extends FrameLayout.LayoutParams {
        public static final int HEADER = 1;
        public static final int MENU = 2;

        public final int type;
        public final int row;
        public final int column;

        public LayoutParams(int width, int height, int type, int row, int column) {
            super(width, height);
            this.type = type;
            this.row = row;
            this.column = column;
        }
    }
}
