/*
 * Lays out a menu tree in one of two ways. If it has categories, it shows rows of category columns
 * built as RowView; if no child has its own children, it shows a single PageGroupView grid. Every
 * build creates a new PageInfo from the parent's measured size and replaces all child views.
 * Expanding a column replaces the rows with a single PageGroupView for that category, including
 * its header. Collapsing rebuilds the rows with the remembered row expanded.
 * setData(MenuResources, ...) must run first, since expandColumn and collapseColumn read the
 * stored tree and resources.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.tree.TreeNode;

import java.util.List;

import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.utils.OnClickHandler;

public class PageAccordionView extends AccordionView {

    /**
     * This is true while a single category fills the page, and it makes repeated expand or
     * collapse calls do nothing.
     */
    private boolean mColumnExpanded;
    /**
     * Stores the row that was expanded when a column was opened, so collapsing can expand that row
     * again.
     */
    private int mExpandedRow;
    private OnClickHandler mOnClickHandler;
    private MenuResources mMenuResources;
    private TreeNode<MenuItem> mMenuTree;
    private CapacityData mProductData;

    public PageAccordionView(Context context) {
        super(context);
    }

    public void collapseColumn() {
        if (mColumnExpanded) {
            mColumnExpanded = false;
            // The rebuild uses the stored tree and the latest stock data kept in mProductData.
            buildCategoriesTree(mMenuTree, mExpandedRow);
        }
    }

    public void expandColumn(int row, int index) {
        if (!mColumnExpanded) {
            mColumnExpanded = true;
            // The view is marked as expanded even if the index below is out of range and nothing
            // is rebuilt.
            mExpandedRow = row;

            List<TreeNode<MenuItem>> children = mMenuTree.children();
            // The index counts every child of the stored tree, not only categories.
            if (index >= 0 && index < children.size()) {
                TreeNode<MenuItem> subTree = children.get(index);
                buildSingleCategory(subTree, true);
            }

        }
    }

    public void setData(MenuResources menuResources, TreeNode<MenuItem> menuTree, CapacityData productData) {
        mMenuResources = menuResources;
        mMenuTree = menuTree;
        mProductData = productData;
        // Any expanded column is cleared, and the category rows are built with row 0 expanded.
        mColumnExpanded = false;
        if (hasCategories(menuTree)) {
            buildCategoriesTree(menuTree, 0);
        }
        else {
            buildSingleCategory(menuTree, false);
        }
    }

    public void setData(CapacityData productData) {
        mProductData = productData;
        // Only direct RowView and PageGroupView children receive the stock data; the layout is not
        // rebuilt.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof RowView) {
                ((RowView) v).setStockData(productData);
            }
            else if (v instanceof PageGroupView) {
                ((PageGroupView) v).setStockData(productData);
            }
        }
    }

    public void setOnClickHandler(OnClickHandler handler) {
        mOnClickHandler = handler;
    }


    private void buildCategoriesTree(TreeNode<MenuItem> menuTree, int expandedRow) {
        // Determine the number of categories
        int categoriesCount = 0;
        // Leaf items at this level are not counted, so they get no place in the row layout.
        for (TreeNode<MenuItem> child : menuTree.children()) {
            if (child.hasChildren()) // Add only categories
                categoriesCount++;
        }

        // Determine layout
        PageInfo pageInfo = new PageInfo((ViewGroup) getParent(), mMenuResources, categoriesCount);
        // PageInfo reads the parent's measured size, so the parent must already be measured for
        // the cells to get a real size.
        setPageInfo(pageInfo);

        // Build views
        // Each row is built as RowView
        removeAllViews();
        // Row counter
        int row = 0;
        // Column counter
        int col = 0;
        // Current RowView
        RowView card = null;
        for (TreeNode<MenuItem> child : menuTree.children()) {
            if (child.hasChildren()) { // Add only categories
                if (card == null) { // If no current RowView, create a new one
                    card = new RowView(getContext());
                    card.setOnClickHandler(mOnClickHandler);
                    card.setPageInfo(pageInfo);
                    // For example, with 5 categories and at most 3 columns, row 0 holds the first
                    // three categories and row 1 holds the other two. The row that matches
                    // expandedRow gets rowMaxHeight and the others get rowMinHeight.
                    addRowView(card, (row == expandedRow) ? pageInfo.rowMaxHeight : pageInfo.rowMinHeight);

                }
                card.setColumnData(row, col, child, mProductData);

                col++;

                // Start new row if needed
                if (col == pageInfo.columnCount) {
                    // Once a row has columnCount categories, the next category starts a new
                    // RowView.
                    col = 0;
                    row++;
                    card = null;
                }
            }
        }
    }

    private void buildSingleCategory(TreeNode<MenuItem> menuTree, boolean showCategory) {
        // The grid is sized from the count of all children, because here every child is shown as
        // an item.
        PageInfo pageInfo = new PageInfo((ViewGroup) getParent(), mMenuResources, menuTree.children().size());
        setPageInfo(pageInfo);

        // Build views
        // The only row is built as PageGroupView
        removeAllViews();
        PageGroupView card = new PageGroupView(getContext());
        card.setOnClickHandler(mOnClickHandler);
        card.setConfiguration(pageInfo, showCategory);
        card.setData(menuTree, mProductData);
        card.setBackground(pageInfo.menuResources.cardBackground());
        addRowView(card, -1);
    }

    /**
     * Returns true as soon as one child has its own children; a null tree returns false.
     */
    private static boolean hasCategories(@Nullable TreeNode<MenuItem> menuTree) {
        if (menuTree != null) {
            for (TreeNode<MenuItem> child : menuTree.children()) {
                if (child.hasChildren()) {
                    return true;
                }
            }
        }
        return false;
    }

}
