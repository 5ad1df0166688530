/*
 * Builds the stock screen UI. It picks the tab layout by orientation, hosts one stock-mode menu
 * widget in a frame container chosen by the menu layout setting, and shows the amount-entry and
 * item-chooser dialogs. onRestoreState must create the widget before updateMenu or updateCapacity
 * can show anything; both calls are ignored while no widget exists. Dialogs are shown under the
 * tag the presenter later matches in onDialogResult.
 */
package nl.miribex.mpos.ui.stock;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.Session;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.StockEditorDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.menu.StockMenuWidget;
import nl.miribex.mpos.ui.menu.accordion.AccordionPagerView;
import nl.miribex.mpos.ui.menu.chooser.CategoryPagerView;

public class StockEditorView extends WorkspaceView {

    private final FrameLayout mMenuContainer;
    /**
     * This is the widget currently placed in mMenuContainer. It is null until showMenuPanel
     * creates one for a supported layout mode.
     */
    private StockMenuWidget activeView;

    public StockEditorView(WorkspaceFragment screen, MainView mainView, Settings settings) {
        super(screen, mainView);
        setTitle(R.string.stock_title);
        setPrimaryToolbar(R.id.app_toolbar, R.menu.stock_screen_top);
        mMenuContainer = (FrameLayout) screen.getView().findViewById(R.id.menu_container);

        // Portrait uses the tab layout inside the menu area; any other orientation uses the app
        // bar's tab layout.
        int orientation = getDisplayOrientation();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setTabLayout(R.id.menu_tab_layout);
        } else {
            setTabLayout(R.id.app_tab_layout);
        }
    }

    void onRestoreState(Bundle savedInstanceState, Settings settings) {
        // The saved bundle is not read; the widget is rebuilt from the menu layout setting.
        showMenuPanel(settings.getMenuLayout());
    }

    /**
     * Nothing is saved, because onRestoreState rebuilds the view from settings alone.
     */
    public void onSaveState(Bundle outState) {
    }

    void updateCapacity(CapacityData data) {
        if (activeView != null) {
            activeView.setData(data);
        }
    }

    void updateMenu(MenuData menuData, CapacityData capacityData, boolean force) {
        if (activeView != null) {
            activeView.setData(menuData, capacityData, force);
        }
    }

    @Override
    public void updateUI(Workspace workspace) {
        Session.PermissionValue perm = workspace.session().permission(Session.Permission.STOCK_PRINT);
        // Only an explicit NO disables printing. Print and scan are set on every update, so they
        // are re-enabled when allowed again.
        getActionController().setEnabled(R.id.action_print_stock_data, perm != Session.PermissionValue.NO);
        // Scanning is enabled or disabled on each update, following the camera setting.
        getActionController().setEnabled(R.id.action_scan_code,
                workspace.settings().getBoolean(Settings.Meta.CAMERA_ENABLED));
    }

    void showStockAmountDialog(String tag, MenuItem menuItem, ProductCapacity productItem, Bundle extra) {
        // With a null productItem the dialog opens with no default value, and no daily-reset flag
        // is added to the extras.
        Money stockAmount = null;
        if (productItem != null) {
            // Whole units with zero decimals, so a stockAmount of 25 becomes 25.
            stockAmount = MoneyFactory.fromUnits(productItem.stockAmount,0);
        }
        if (extra != null && productItem != null) {
            // This flag travels in the extras back to onDialogResult, where it is read as
            // CalcIsDailyReset.
            extra.putBoolean("CalcIsDailyReset",productItem.dailyReset);
        }
        // Entries are limited to the range 0 to 99999999 whole units. menuItem must be non-null
        // because its title is read.
        DialogFragment dialog = new StockEditorDialog.Builder()
                .setMinValue(Money.ZERO)
                .setMaxValue(MoneyFactory.fromUnits(99999999L, 0))
                .setDefaultValue(stockAmount,false)
                .setTitle(menuItem.title()+" "+getString(R.string.dialog_stock_amount_title))
                .setExtra(extra)
                .buildDialog();
        showDialog(dialog, tag);
    }

    void showChooseMenuItemDialog(String tag, List<SearchResultItem> items) {
        DialogFragment dialog = new GenericSelectDialog.Builder<>(items)
                .title(R.string.dialog_select_menuitem_title)
                .emptyText(R.string.dialog_select_menuitem_empty)
                .build();
        showDialog(dialog, tag);
    }

    // 1 = category grid, 3 = accordion
    private void showMenuPanel(int menuMode) {
        // Clearing first keeps repeated calls from stacking widgets. For modes other than 1 or 3
        // nothing is added, so the container stays empty.
        mMenuContainer.removeAllViews();
        switch (menuMode) {
            case 1: {
                CategoryPagerView view = new CategoryPagerView(getScreenFragment(), true);
                view.setStockEditorMode(true);
                view.setId(R.id.fragment_menu_pages);
                activeView = view;
                mMenuContainer.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                ));
                break;
            }
            case 3: {
                AccordionPagerView view = new AccordionPagerView(getScreenFragment());
                view.setStockEditorMode(true);
                view.setId(R.id.fragment_menu_pages);
                activeView = view;
                // Unlike the category grid, the accordion is added without centre gravity.
                mMenuContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                break;
            }
        }
    }

}
