/*
 * Computes the accordion's grid geometry from the owner's measured size, MenuResources and the
 * category count. All values are fixed when the object is built, so a new PageInfo is needed
 * whenever the size or count changes.
 */
package nl.miribex.mpos.ui.menu.accordion;

import android.view.ViewGroup;

import nl.miribex.mpos.ui.menu.MenuResources;
import nl.miribex.mpos.utils.UiUtils;

public class PageInfo {
    final MenuResources menuResources;
    final int columnCount;
    final int rowCount;
    final int menuItemWidth;
    final int menuItemHeaderHeight;
    final int menuItemListHeight;
    final int rowMinHeight;
    final int rowMaxHeight;

    public PageInfo(ViewGroup owner, MenuResources menuResources, int categoriesCount) {
        this.menuResources = menuResources;
        // These are the measured sizes, which are zero if the owner has not been measured yet.
        int panelWidth = owner.getMeasuredWidth();
        int panelHeight = owner.getMeasuredHeight();

        // Determine the number of columns and rows
        int columnCount = Math.min(categoriesCount, menuResources.maxColumnCount());
        // With zero categories there is still one column, which also avoids dividing by zero
        // below.
        if (columnCount == 0) columnCount = 1;
        // This is ceiling division: with 5 categories and at most 3 columns, 5/3 gives 1, and the
        // remainder of 2 adds a second row.
        int rowCount = categoriesCount / columnCount;
        if (categoriesCount % columnCount > 0) rowCount++;
        this.columnCount = columnCount;
        this.rowCount = rowCount;

        // Determine the width and height of the cell views
        int fixPadding = UiUtils.getPixels(1, 6.0f);
        menuItemWidth = (panelWidth - fixPadding) / columnCount;

        menuItemHeaderHeight = menuResources.menuItemMinHeight();
        rowMinHeight = menuItemHeaderHeight + fixPadding;                               // Minimum row height

        // Calculate the maximum height of a row
        rowMaxHeight = panelHeight - (rowMinHeight * (rowCount - 1));
        menuItemListHeight = rowMaxHeight - menuItemHeaderHeight - fixPadding;
    }
}
