/*
 * Drives the stock editor screen. It loads the menu tree together with product capacity data for
 * the view, then turns taps, barcode scans and dialog results into stock edits, clears and prints
 * through MenuAction and inherited helpers. Bus subscriptions are active only between onResume and
 * onPause. A scan runs an EAN menu search; its results event leads to a capacity lookup tagged
 * ScanCapacity, whose ActionEvent opens the amount dialog, and onDialogResult finally calls
 * editStock. A pincode taken from completed print or change actions is kept, saved across
 * recreation and passed to later stock calls.
 */
package nl.miribex.mpos.ui.stock;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.zalteto.epos.services.MenuService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.SearchInputMode;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import io.reactivex.Maybe;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.MenuSearchResultsEvent;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Singleton
public class StockEditorPresenter extends WorkspacePresenter implements OnActionClickListener {

    /**
     * Dialog tags; onDialogResult switches on them to route each result to its handler.
     */
    private static final String DIALOG_CHANGE_STOCK_ITEM = "DlgChgStockItem";
    private static final String DIALOG_CLEAR_STOCK_ITEM = "DlgClearStockItem";
    private static final String DIALOG_CLEAR_SMART_TAP_ITEM = "DlgClearSmartTapItem";

    private static final String SCAN_SEARCH = "ScanSearch";
    /**
     * SCAN_CHOOSE_ITEM tags the item chooser dialog, and SCAN_CAPACITY tags the capacity lookup
     * whose ActionEvent opens the amount dialog.
     */
    private static final String SCAN_CHOOSE_ITEM = "ScanChooseItem";
    private static final String SCAN_CAPACITY = "ScanCapacity";

    private static final String ACTION_CLEAR_STOCK_ITEM = "ClearStockItem";

    private static final String TAG_PINCODE = "Pincode";

    /**
     * Starts empty and is replaced from the completion extras of PrintStock or ChangeStockItem; it
     * is written to and read from the state bundle under TAG_PINCODE.
     */
    private String pincode = "";

    @Inject
    public StockEditorPresenter(
            StockEditorView view,
            NavigationController nc,
            ActionFactory actionFactory,
            ServicesFactory servicesFactory,
            Bus bus,
            Workspace workspace
    ) {
        super(view, nc, actionFactory, servicesFactory, bus, workspace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle extra) {
        super.onCreate(savedInstanceState, extra);
        // The view rebuilds its menu widget from the menu layout setting on every create, whether
        // or not a saved state exists.
        getView().onRestoreState(savedInstanceState, mWorkspace.settings());
        if (savedInstanceState != null) {
            pincode = savedInstanceState.getString(TAG_PINCODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because registration is undone in onPause, scan, search and action events posted while
        // paused do not reach this presenter.
        mEventBus.register(this);
        getView().updateUI(mWorkspace);
        // Reloads the menu and stock on every resume while keeping cached data.
        internalLoadMenuAndStock(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    public void onSaveState(Bundle outState) {
        getView().onSaveState(outState);
        outState.putString(TAG_PINCODE, pincode);
    }

    @Override
    public StockEditorView getView() {
        return (StockEditorView) mView;
    }

    @Override
    public boolean onActionClick(int action, int position, int tap, Object data) {
        // 1 = tap, 2 = long tap
        if (tap == OnActionClickListener.SHORT_TAP) {
            // On a short tap on a menu item, data is a SparseArray keyed by R.id.menu_item and
            // R.id.capacity. The MenuItem placed in the extras comes back in the dialog args for
            // editStock.
            switch (action) {
                case R.id.action_menu_item:
                    if (data instanceof SparseArray) {
                        MenuItem menuItem = (MenuItem) ((SparseArray) data).get(R.id.menu_item);
                        ProductCapacity capacity = (ProductCapacity) ((SparseArray) data).get(R.id.capacity);
                        Bundle extra = new Bundle(2);
                        extra.putSerializable("MenuItem",menuItem);
                        getView().showStockAmountDialog(DIALOG_CHANGE_STOCK_ITEM,menuItem, capacity, extra);
                    }
                    // The tap is consumed even when data is not a SparseArray.
                    return true;
                // Print and scan use break rather than return, so super.onActionClick also
                // receives them.
                case R.id.action_print_stock_data:
                    printStock(pincode);
                    break;
                case R.id.action_scan_code:
                    showScanCodeActivity();
                    break;
            }
        } else if (tap == OnActionClickListener.LONG_TAP) {
            switch (action) {
                case R.id.action_menu_item:
                    if (data instanceof SparseArray) {
                        MenuItem menuItem = (MenuItem) ((SparseArray) data).get(R.id.menu_item);
                        ProductCapacity capacity = (ProductCapacity) ((SparseArray) data).get(R.id.capacity);
                        // A long tap offers clear-stock confirmation when stockAmount is not -1,
                        // otherwise smart-tap confirmation when smartTap is non-zero. With
                        // neither, or with null capacity, nothing is shown, but the tap is still
                        // consumed.
                        if (capacity != null) {
                            if (capacity.stockAmount != -1) {
                                Bundle extra = new Bundle(2);
                                extra.putSerializable("MenuItem",menuItem);
                                getView().showConfirmDialog(DIALOG_CLEAR_STOCK_ITEM,R.string.common_confirm_title,R.string.stock_confirm_clear, extra);
                            } else if (capacity.smartTap != 0){
                                Bundle extra = new Bundle(2);
                                extra.putSerializable("MenuItem",menuItem);
                                getView().showConfirmDialog(DIALOG_CLEAR_SMART_TAP_ITEM, R.string.common_confirm_title, R.string.smarttap_confirm_clear, extra);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onActionClick(action, position, tap, data);
    }

    @Subscribe
    public void onActionEvent(ActionEvent event) {
        // "RequestCapacity" only refreshes capacity figures in the active menu widget and does not
        // reload the menu.
        switch (event.tag()) {
            case SCAN_CAPACITY: {
                MenuItem menuItem = (MenuItem) event.extraSerializable("MenuItem");
                ProductCapacity capacity = (ProductCapacity) event.extraSerializable("CapacityData");
                // The event extras already carry the MenuItem, so passing them on returns it in
                // the dialog args.
                getView().showStockAmountDialog(DIALOG_CHANGE_STOCK_ITEM,menuItem, capacity, event.extras());
                break;
            }
            case "RequestCapacity": {
                CapacityData productData = (CapacityData) event.extraSerializable("CapacityData");
                getView().updateCapacity(productData);
                break;
            }
        }
    }

    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent event) {
        // Any non-zero status asks the user to scan again. With status 0, only KEYDOWN barcode
        // types start a search and other types are ignored.
        if (event.status == 0) {
            if ("KEYDOWN".equals(event.barcodeType)) {
                mActionFactory.get(MenuAction.class).searchMenu(event.barcodeValue, SearchInputMode.EAN, null)
                        .setTag(SCAN_SEARCH)
                        .execAsync();
            }
        } else {
            getView().showCardSwipeDialog(mView.getString(R.string.hc_dialog_scan_barcode_again), -1, -1);
        }
    }

    @Subscribe
    public void onMenuSearchResultsEvent(MenuSearchResultsEvent event) {
        List<SearchResultItem> menuItems = event.getResults();
        // An empty result list does nothing. A single result continues only on an exact match; for
        // example, query "123" with symbols "1234" is dropped. Two or more results always open the
        // chooser.
        if (!menuItems.isEmpty()) {
            if (menuItems.size() == 1) {
                SearchResultItem item = menuItems.get(0);
                //The search result does not guarantee an exact match. Only continue if it is really an exact match!
                if (StringUtils.equals(item.searchSymbols(), event.getQuery())) {
                    mActionFactory.get(MenuAction.class).getProductCapacityPerItem(item)
                            .setTag(SCAN_CAPACITY)
                            .execAsync();
                }
            } else {
                getView().showChooseMenuItemDialog(SCAN_CHOOSE_ITEM, menuItems);
            }
        }
    }

    @Override
    public void onDialogResult(String tag, int result, Bundle args) {
        // Non-OK results and tags not listed below fall through to super.onDialogResult.
        if (result == Activity.RESULT_OK) {
            switch (tag) {
                case DIALOG_CHANGE_STOCK_ITEM: {
                    MenuItem menuItem = (MenuItem) getSerializable(args, "MenuItem");
                    // NumberUtils.toInt returns 0 for null or non-numeric text, so an empty or
                    // malformed string such as "12a" sets the stock to 0.
                    int value = NumberUtils.toInt(getString(args, "CalcString"));
                    boolean isDailyReset = getBoolean(args, "CalcIsDailyReset");
                    editStock(menuItem, value, isDailyReset, pincode);
                    return;
                }
                case DIALOG_CLEAR_STOCK_ITEM:
                // Both clear confirmations end in the same clearStockItemAmount call.
                case DIALOG_CLEAR_SMART_TAP_ITEM: {
                    MenuItem menuItem = (MenuItem) getSerializable(args, "MenuItem");
                    mActionFactory.get(MenuAction.class).clearStockItemAmount(menuItem.id(), pincode)
                            .setTag(ACTION_CLEAR_STOCK_ITEM)
                            .execAsync();
                    return;
                }
                case SCAN_CHOOSE_ITEM: {
                    // The chosen item follows the same capacity lookup as a single exact search
                    // match.
                    SearchResultItem item = (SearchResultItem) getSerializable(args, "SelectDialogSelItem");
                    mActionFactory.get(MenuAction.class).getProductCapacityPerItem(item)
                            .setTag(SCAN_CAPACITY)
                            .execAsync();
                    return;
                }
            }
        }
        super.onDialogResult(tag, result, args);
    }

    @Override
    public void onWorkspaceActionDone(String tag, Bundle extra) {
        // PrintStock and ChangeStockItem both store the pincode from their extras, so later edit,
        // clear and print calls reuse it.
        switch (tag) {
            case "PrintStock":
                pincode = getString(extra, "Pincode");
                break;
            case "ChangeStockItem":
                pincode = getString(extra, "Pincode");
                break;
            case "GoBack":
                // GoBack returns to the menu screen in POS mode and to the area screen otherwise,
                // while ReopenOrder always goes to the menu screen.
                if (mWorkspace.session().isPosMode()) {
                    mNavController.goToMenuScreen(mWorkspace);
                } else {
                    mNavController.goToAreaScreen(mWorkspace);
                }
                break;
            case "ReopenOrder":
                mNavController.goToMenuScreen(mWorkspace);
                break;
        }
    }

    @Override
    protected String getReturnScreen() {
        return "stock";
    }

    private void internalLoadMenuAndStock(boolean clearCache) {
        // Each loader obtains MenuService separately. zip emits a pair only when both loaders
        // produce a value; if either completes empty, the view is not updated.
        Maybe<MenuData> menuLoader = servicesFactory.obtain(MenuService.class).map(service ->
                service.getMenuTree(mWorkspace.area().menuId(),true,clearCache,true));
        Maybe<CapacityData> capacityLoader = servicesFactory.obtain(MenuService.class).map(service ->
                service.getProductCapacity(clearCache ? 3 : 2, 3));
        Maybe<Pair<MenuData, CapacityData>> combined = Maybe.zip(menuLoader, capacityLoader, Pair::create);
        // The subscription is disposed on pause, so a late result does not reach a paused view.
        // Errors are passed to handleRxError labelled "Load product menu".
        MaybeConsumers.subscribeAutoDispose(
                combined.compose(RxUtils.applyMaybeSchedulers()),
                disposeOnPause(),
                (result) -> getView().updateMenu(result.first, result.second, clearCache),
                error -> handleRxError("Load product menu", error)
        );
    }
}
