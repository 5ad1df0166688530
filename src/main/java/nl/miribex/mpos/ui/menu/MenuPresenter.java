/*
 * Drives the ordering screen: clicks, barcode scans, card swipes, NFC reads and bus events become
 * menu and order operations on the shared Workspace, and the results are pushed back to the
 * MenuView. onResume registers for bus events, builds a debounced product-search pipeline, and
 * then either opens the order, reloads the menu, loads a POS area or leaves the screen; onPause
 * undoes the bus and orientation wiring. onActionClick is the central dispatcher: it tries mixing
 * first, then calculator and search-panel keys, then a switch for each tap type, and finally hands
 * the click to the base presenter. Async work runs either as tagged ActionFactory tasks, whose
 * finished tags are handled in onWorkspaceActionDone, or as RxJava Maybe chains auto-disposed
 * against the composite, pause or destroy scopes. SearchInputHolder keeps the T9/EAN query and
 * quantity between key presses, and blockFlipOver holds back orientation flips while the QR
 * payment flow runs.
 */
package nl.miribex.mpos.ui.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.util.Pair;
import android.util.SparseArray;
import android.view.View;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.MenuService;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.zalteto.epos.services.data.ReturnablePackage;
import com.zalteto.epos.services.data.SearchInputMode;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.tree.TreeNode;
import com.zalteto.epos.services.utils.RxUtils;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.jakewharton.rxrelay2.PublishRelay;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;
import hu.akarnokd.rxjava2.consumers.ObservableConsumers;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.CardSwipeEvent;
import nl.miribex.mpos.eventbus.MenuChangedEvent;
import nl.miribex.mpos.eventbus.MenuSearchResultsEvent;
import nl.miribex.mpos.eventbus.NFCScanEvent;
import nl.miribex.mpos.ui.FrenchOrderItemTypeVisitor;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.OwnOrderItemVisitor;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.ui.menu.search.SearchInputHolder;
import nl.miribex.mpos.ui.winsale.DialogResultsListener;
import nl.miribex.mpos.utils.SystemUtils;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Main menu screen presenter.
 */
@Singleton
public class MenuPresenter extends WorkspacePresenter implements OnActionClickListener {

    /**
     * Public key strings. TAG_EAN_QUERY is used here as the extra key that carries the scanned
     * barcode on the EAN search action. TAG_NEW_SEARCHRESULT_EVENT is the bundle key that hands a
     * search-result event to newOrder when a closed-order view starts a new order.
     */
    public static final String TAG_EAN_QUERY = "EANQuery";
    public static final String TAG_NEW_TAG_ITEM = "ClickNewItemMenuTag";
    public static final String TAG_NEW_MENU_ITEM = "ClickNewItemMenuId";
    public static final String TAG_NEW_POSITION_ITEM = "ClickNewItemMenuPosition";
    public static final String TAG_NEW_TAP_ITEM = "ClickNewItemMenuTap";
    public static final String TAG_NEW_SEARCHRESULT_ITEM = "ClickNewItemSearchResultItem";
    public static final String TAG_NEW_SEARCHRESULT_EVENT = "ClickNewItemSearchResultEvent";
    /**
     * Task tags. The two GOTO values match the "GotoOrderScreen" and "GotoPaySplitScreen" cases in
     * onWorkspaceActionDone, so renaming one side breaks the navigation. The EAN and T9 tags are
     * looked up with getRunningTask to drop key presses while a search of that kind is still
     * running.
     */
    private static final String ACTION_GOTO_ORDER_SCREEN = "GotoOrderScreen";
    private static final String ACTION_GOTO_PAY_SPLIT_SCREEN = "GotoPaySplitScreen";
    private static final String ACTION_MIX_ITEMS = "MixItems";
    private static final String ACTION_EAN_SEARCH = "EANSearch";
    private static final String ACTION_T9_SEARCH = "T9Search";

    /**
     * Keeps the search query and the item quantity typed on the T9 and EAN panels across key
     * presses. It is reset after an item is ordered from a result or when the clear key is
     * pressed, and its quantity is used for every item picked from search results.
     */
    private final SearchInputHolder searchInputHolder = new SearchInputHolder();
    /**
     * Every onActionClick event is pushed here. The pipeline built in onResume keeps only
     * product-search events, so typing in the product search reaches findMenuItems without passing
     * through the click switch.
     */
    private final PublishRelay<Event<Object>> uiEventsRelay = PublishRelay.create();
    /**
     * True while the QR payment flow is running. orientationChange skips the base flip handling
     * until that flow succeeds, fails or completes empty.
     */
    private boolean blockFlipOver = false;

    /**
     * All dependencies go to WorkspacePresenter, which exposes the m-prefixed view, workspace,
     * action factory, navigation and bus fields used throughout. No state of this class is set up
     * here.
     */
    @Inject
    public MenuPresenter(MenuView view,
                         NavigationController nc,
                         ActionFactory actionFactory,
                         ServicesFactory servicesFactory,
                         Bus bus,
                         Workspace workspace) {
        super(view, nc, actionFactory, servicesFactory, bus, workspace);

    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle args) {
        super.onCreate(savedInstanceState, args);
        // Lets the view restore its own saved state after the base setup, using the workspace
        // settings.
        getView().onRestoreState(savedInstanceState, mWorkspace.settings());
    }

    /**
     * Runs every time the screen becomes visible, so the search pipeline is rebuilt on each
     * resume. Search events are debounced by 200 ms: typing "c", "co", "col" quickly leads to one
     * search for "col". switchMap drops a search still in flight when a newer one starts. A failed
     * search becomes an empty result, so the pipeline stays alive for the next keystroke. The bus
     * registration is paired with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        mEventBus.register(this);
        // The orientation listener is enabled only when UiUtils reports orientation 1. onPause
        // disables it in every case.
        if (UiUtils.getOrientation(getView().getActivity()) == 1) {
            mOrientationListener.enable();
        }

        // Bind UI relay to Rx flow.
        ObservableConsumers.subscribeAutoDispose(
                uiEventsRelay
                        .filter(event -> event.id == R.id.action_product_search)
                        .debounce(200, TimeUnit.MILLISECONDS)
                        .switchMap(event -> findMenuItems((String)event.data)
                                .toObservable().onErrorResumeNext(Observable.empty())),
                composite,
                pair -> getView().updateMenu(pair.first, pair.second, false),
                throwable -> handleRxError("Find menu items", throwable)
        );

        // Re-load menu if necessary.
        if (mWorkspace.area().id() == null) {
            // Area is not set, then go to root screen.
            getView().showMessage(R.string.msg_warning_no_order_data);
            // Without an area id there is nothing to order against. The user is warned and sent to
            // the root screen, and none of the branches below run.
            mNavController.goToRootScreen();
        } else if (mWorkspace.orderId() != null) {
            // Order was assigned. Reload menu and refresh order.
            if (mWorkspace.order() == null) {
                // Order data is missing, open the order again.
                internalOpenOrder(null);
            } else {
                // Check if workspace is showing a closed order. If true, then update UI.
                if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                    // A closed order is only displayed. The UI and the cached menu are refreshed,
                    // but postOpenActions is skipped, so no description dialog appears.
                    getView().updateUI(mWorkspace);
                    internalLoadMenuAndStock(false);
                } else if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED)) {
                    // Coming back from the consolidated view. The flag is cleared first so later
                    // resumes take the normal branch; then the menu is reloaded and the order data
                    // queried again.
                    mWorkspace.updateBuilder()
                            .set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, false)
                            .update();
                    internalLoadMenuAndStock(false);
                    requeryOrderDataFlow();
                } else {
                    // Normal resume of an open order. The menu is reloaded from cache (forceReload
                    // false) and postOpenActions runs with no extras.
                    internalLoadMenuAndStock(false);
                    postOpenActions(null);
                }
            }
            // An area titled "Root" is treated as incomplete and fetched again. This runs
            // independently of the order work above.
            if ("Root".equals(mWorkspace.area().title())) {
                // Area is not complete. Reload it.
                internalLoadArea();
            }
        } else if (mWorkspace.session().isPosMode()) {
            // In POS mode without an order, internalLoadPosArea fetches the area and starts a new
            // order.
            internalLoadPosArea();
        } else {
            // With neither an order nor POS mode, the session is logged out and the no-order
            // warning is shown.
            mNavController.logout(true, getView().getString(R.string.msg_warning_no_order_id));
        }
    }

    /**
     * Counterpart of onResume: stops bus delivery and orientation tracking while the screen is
     * hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
        mOrientationListener.disable();
    }

    /**
     * Delegates to the view, which gets the same bundle back in onCreate.
     */
    @Override
    public void onSaveState(Bundle outState) {
        getView().onSaveState(outState);
    }

    /**
     * Narrows the base view to MenuView. The cast holds because the constructor only accepts a
     * MenuView.
     */
    @Override
    public MenuView getView() {
        return (MenuView)mView;
    }

    /**
     * Only the "RequestCapacity" tag is handled: its CapacityData extra is pushed to the view. All
     * other action events are ignored here.
     */
    @Subscribe
    public void onActionEvent(ActionEvent ev) {
        if ("RequestCapacity".equals(ev.tag())) {
            CapacityData productData = (CapacityData) ev.extraSerializable(
                    "CapacityData");
            getView().updateCapacity(productData);
        }
    }

    /**
     * A scan counts only when listeningScanEvents allows it, the session has this particular
     * server id, and an order is open. Status 0 is processed. "KEYDOWN" scans start an async EAN
     * menu search tagged ACTION_EAN_SEARCH, which also blocks EAN calculator keys while it runs.
     * Other barcode types go straight to evaluateCode. Any other status asks the user to scan
     * again.
     */
    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        if (listeningScanEvents()) {
            if ((mWorkspace.session().serverId() == Session.ServerId.FuturePOS) &&
                    (mWorkspace.orderId() != null)) {
                if (ev.status == 0) {
                    if ("KEYDOWN".equals(ev.barcodeType)) {
                            // The scanned value is sent both as the search query and as the
                            // TAG_EAN_QUERY extra of the task.
                            mActionFactory.get(MenuAction.class)
                                    .searchMenu(ev.barcodeValue, SearchInputMode.EAN, null)
                                    .setTag(ACTION_EAN_SEARCH)
                                    .setExtra(TAG_EAN_QUERY, ev.barcodeValue)
                                    .execAsync();
                    } else {
                        evaluateCode(ev.barcodeValue);
                    }
                } else {
                    getView().showCardSwipeDialog(mView.getString(R.string.hc_dialog_scan_barcode_again), -1, -1);
                }

            }
        }
    }

    /**
     * Card swipes follow the same server-id and open-order rule as barcodes, but do not check
     * listeningScanEvents. Track 2 is preferred over track 1. A swipe with both tracks empty shows
     * an error dialog, and a non-zero status asks for another swipe.
     */
    @Subscribe
    public void onCardSwipeEvent(CardSwipeEvent ev) {
        if ((mWorkspace.session().serverId() == Session.ServerId.FuturePOS) &&
                (mWorkspace.orderId() != null)) {
            if (ev.getStatus() == 0) {
                if (StringUtils.isNotEmpty(ev.getCardTrack2())) {
                    evaluateCode(ev.getCardTrack2());
                } else if (StringUtils.isNotEmpty(ev.getCardTrack1())) {
                    evaluateCode(ev.getCardTrack1());
                } else {
                    getView().showMessageDialog(mView.getString(R.string.hc_dialog_card_has_no_data));
                }
            } else {
                getView().showCardSwipeDialog(mView.getString(R.string.hc_dialog_swipe_card_again), -1, -1);
            }
        }
    }

    /**
     * The payload is decoded from the NFC intent and a null result is ignored. Unlike barcodes and
     * cards, there is no server-id or open-order check.
     */
    @Subscribe
    public void onNFCScanEvent(NFCScanEvent event) {
        if (listeningScanEvents()) {
            String payload = SystemUtils.decodeNfcIntent(event.getNfcIntent());
            if (payload != null) {
                evaluateCode(payload);
            }
        }
    }

    /** {@inheritDoc} */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onActionClick(int itemId, int position, int tap, Object tag) {
        // Every click is pushed to the relay first, whatever its id. Only product-search events
        // pass the relay's filter, so this does not change how the click is handled below.
        uiEventsRelay.accept(new Event<>(itemId, tap, tag));
        // If mixing is enabled and any item is selected, then handle this event first.
        // If event can not be handled, then fall through and execute original action.
        SelectableOrderData data = mWorkspace.order();
        // While an item is selected for mixing, clicks go to handleActionClickForMixing first. It
        // consumes menu items and calculator keys; for any other id it clears the mixing selection
        // and returns false, so the click continues below.
        if (data != null && mWorkspace.order().isAnySelectedForMixing() &&
                handleActionClickForMixing(itemId, tag)) {
            return true;
        }
        // Depending on mode workspace can run in a different state, ORDERING or ORDERING&SHOW_CLOSED_ORDERS.
        // Set event handling to accordingly.
        if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
            // Only calculator input and closed order actions are handled in this state.
            return handleCalculatorInput(itemId, tag) || handleActionClickShowClosedOrder(itemId, position, tap, tag);
        } else {
            // On short taps, calculator and search-panel keys are tried first; any id that
            // handleCalculatorInput consumes never reaches the switch.
            if (tap == OnActionClickListener.SHORT_TAP) {
                if (handleCalculatorInput(itemId, tag)) {
                    return true;
                }

                switch (itemId) {
                    case R.id.action_activate_search:
                        getView().expandMenuInSearchMode(true);
                        return true;
                    // Inline-menu actions run against the tapped item. The inline menu is closed
                    // afterwards even when the action did not apply to the tag.
                    case R.id.action_remove:
                    case R.id.action_one_less:
                    case R.id.action_one_more:
                    case R.id.action_add_note:
                    case R.id.action_change_number:
                    case R.id.action_change_course:
                    case R.id.action_discount:
                    case R.id.action_extra_option:
                    case R.id.action_mix_items:
                    case R.id.action_modify_french_menu:
                    case R.id.action_split_french_menu:
                    case R.id.action_promotion_actions:
                    case R.id.action_print_payment_receipt:
                        // Events triggered in the order item inline menu.
                        handleOrderItemInlineAction(itemId, position, tag);
                        getView().removeOrderItemInlineMenu();
                        return true;
                    // The tag carries the tapped MenuItem and its ProductCapacity under
                    // R.id.menu_item and R.id.capacity. A tag of any other type is consumed
                    // without effect.
                    case R.id.action_menu_item:
                        // Events fired after tap on custom menu items.
                        if (tag instanceof SparseArray) {
                            handleActionClickForOrdering((SparseArray) tag);
                        }
                        return true;
                    case R.id.action_remove_recycling_deposits:
                        removeDepositItems();
                        return true;
                    // A short tap prints with the flag false. The long-tap case and the
                    // print-selection menu pass true.
                    case R.id.action_print_order:
                        printWorkspaceOrder(mWorkspace.orderId(), false);
                        return true;
                    case R.id.action_order_item_zone1:
                    case R.id.action_order_item_zone2:
                        // Handle action from order menu.
                        handleOrderItemTouchZoneShortAction(itemId, position, tag);
                        return true;
                    case R.id.action_order_info:
                        getView().showOrderInfoPopupWindow(
                                UiUtils.formatTitle(mWorkspace));
                        return true;
                    case R.id.action_discount_item:
                    case R.id.menu_menu_discount:
                        setDiscount(null, null, null);
                        return true;
                    // Picked results are ordered with the quantity held by the search holder: a T9
                    // quantity of 3 orders three units. The long-tap variants pass null instead,
                    // which sends orderMenuItem into the options flow.
                    case R.id.action_pick_t9_search_result:
                        if (tag instanceof SearchResultItem) {
                            Money quantity = MoneyFactory.fromUnits(searchInputHolder.getItemQuantity(), 0);
                            orderT9SearchItem((SearchResultItem) tag, quantity);
                        }
                        return true;
                    case R.id.action_pick_ean_select_result:
                        if (tag instanceof SearchResultItem) {
                            Money quantity = MoneyFactory.fromUnits(searchInputHolder.getItemQuantity(), 0);
                            orderEANSearchItem((SearchResultItem) tag, quantity);
                        }
                        return true;
                    // Forces the menu and capacity to be fetched again instead of being read from
                    // cache.
                    case R.id.menu_menu_reload:
                        internalLoadMenuAndStock(true);
                        return true;
                    case R.id.menu_menu_delete:
                        deleteLastOrderedItem();
                        return true;
                    // Orientation 3 goes through the pay-split tag, any other orientation through
                    // the order-screen tag. The tag values match cases in onWorkspaceActionDone.
                    case R.id.menu_menu_order_view:
                        if (getView().getDisplayOrientation() == 3) {
                            commitOrderWithTag(ACTION_GOTO_PAY_SPLIT_SCREEN, null);
                        } else {
                            commitOrderWithTag(ACTION_GOTO_ORDER_SCREEN, null);
                        }
                        return true;
                    case R.id.menu_menu_description:
                        setOrderDescription();
                        return true;
                    case R.id.menu_menu_pay:
                        openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                        return true;
                    case R.id.menu_menu_print_selection:
                        printWorkspaceOrder(mWorkspace.orderId(), true);
                        return true;
                    // Picks the most recent mixable item by scanning from the end: a SALES item
                    // with status NEW that is not a French menu. For [A new sale, B confirmed, C
                    // new French menu], A is selected. When an item is already selected for
                    // mixing, this id is caught earlier by handleActionClickForMixing, so this
                    // loop only runs without a selection.
                    case R.id.menu_mix_items: {
                        SelectableOrderData orderData = mWorkspace.order();
                        if ((orderData != null) && !orderData.isAnySelectedForMixing()) {
                            for (int i = orderData.size()-1; i >= 0; --i) {
                                OrderItem lastItem = orderData.item(i);
                                if (lastItem.hasType(OrderType.SALES)) {
                                    if (lastItem.hasStatus(OrderStatus.NEW)) {
                                        // Skip french menu items because they can't be mixed.
                                        if (!lastItem.accept(FrenchOrderItemTypeVisitor.instance())) {
                                            selectForMixing(lastItem);
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    case R.id.menu_panel_expand:
                        getView().expandMenuContainerPanel(!getView().isBottomPanelExpanded());
                        return true;
                    case R.id.menu_open_table_drawer:
                        openCalcDrawer();
                        return true;
                    case R.id.menu_open_cash_drawer:
                        openCashDrawer(null);
                        return true;
                    case R.id.menu_parked_list:
                        openOrder(mWorkspace.area(), null, false, null);
                        return true;
                    // The typed number picks a table, and 0 opens the table drawer instead. The
                    // check compares the input's string form, so the value must print exactly as
                    // "0".
                    case R.id.menu_select_table:
                        String value = getView().getInputValue().toString();
                        if (value.equals("0")) {
                            openCalcDrawer();
                        } else {
                            findTableByNumber(value, null, null);
                        }
                        return true;
                    // Toggles the search-mode expansion, then refreshes the total.
                    case R.id.action_search_bar_collapse_expand:
                        boolean isExpanded = getView().isMenuExpandedInSearchMode();
                        getView().expandMenuInSearchMode(!isExpanded);
                        getView().updateTotal(mWorkspace); // Refresh total.
                        return true;
                    case R.id.menu_keyboard_expand:
                        getView().switchSearchKeyboard();
                        return true;
                    case R.id.menu_cash_actions:
                        setCashAction(null, null);
                        return true;
                    case R.id.menu_check_balance:
                        mActionFactory.get(PaymentAction.class)
                                .getBalanceMethods()
                                .setTag("CheckBalance")
                                .execAsync();
                        return true;
                    case R.id.menu_scan_code:
                        showScanCodeActivity();
                        return true;
                    case R.id.menu_show_QR_code:
                        showPaymentQRCode();
                        return true;
                    // Opens the amount divider with the payable amount and the number of persons
                    // of the current order.
                    case R.id.menu_divide_amount:
                        OrderData orderData = mWorkspace.order().data();
                        getView().showAmountCalculatorDialog(
                                orderData.amountPayable(),
                                orderData.numberOfPersons());
                        return true;
                    case R.id.menu_park_order:
                        parkOrder(true);
                        return true;
                    // A closable order is closed; any other order is committed.
                    case R.id.menu_commit_order:
                        if (mWorkspace.order().data().isOrderCanBeClosed()) {
                            closeOrder(true);
                        } else {
                            commitOrder();
                        }
                        return true;
                    // Handling depends on the workspace mode. In modes 1, 2 and 3 a closable order
                    // is closed first. Otherwise mode 1 commits and modes 2 and 3 open payment,
                    // each only when attribute reports the combined new, confirmed, payable and
                    // modified flags. Any other mode consumes the tap without action.
                    case R.id.menu_total_button:
                        // Events fired by the Order total button
                        orderData = mWorkspace.order().data();
                        switch (mWorkspace.mode()) {
                            case 1:
                                if (orderData.isOrderCanBeClosed()) {
                                    closeOrder(true);
                                } else if (orderData.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_CONFIRMED_ITEMS | OrderData.PAYABLE | OrderData.HAS_MODIFIED)) {
                                    commitOrder();
                                }
                                return true;
                            case 2:
                            case 3:
                                if (orderData.isOrderCanBeClosed()) {
                                    closeOrder(true);
                                } else if (orderData.attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_CONFIRMED_ITEMS | OrderData.PAYABLE | OrderData.HAS_MODIFIED)) {
                                    openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                                }
                                return true;
                        }
                        return true;
                    case R.id.menu_remove_service_levels:
                        removeServiceLevels(mWorkspace.orderId());
                        return true;
                    case R.id.action_update_fiscal_code:
                    case R.id.menu_set_fiscal_code:
                        fiscalCodeRxFlow();
                        return true;
                    case R.id.menu_webshop_delivery_time:
                        getView().showWebshopDeliveryTimeDialog();
                        return true;
                    case R.id.menu_set_delivery_time:
                        setDeliveryTime();
                        return true;
                    case R.id.menu_set_take_away_time:
                        setTakeAwayTime();
                        return true;
                    case R.id.menu_link_customer:
                        setRelation(mWorkspace.orderId());
                        return true;
                    case R.id.menu_collect_recycling_containers:
                        collectDepositItems();
                        return true;
                    // Service-level selection runs as an Rx flow in the pause scope. On success
                    // the returned order data replaces the workspace order and the UI is redrawn.
                    case R.id.menu_set_service_level:
                        MaybeConsumers.subscribeAutoDispose(
                                selectServiceLevel(mWorkspace.orderId()),
                                disposeOnPause(),
                                data1 -> {
                                    mWorkspace.updateBuilder().orderData(data1).update();
                                    getView().updateUI(mWorkspace);
                                },
                                throwable -> handleRxError("Select service level", throwable)
                        );
                        return true;
                    case R.id.action_guest_number_info:
                    case R.id.menu_number_of_guests:
                        setGuestsNumber(mWorkspace.orderId());
                        return true;
                    // The flag is set before leaving, so the customer accounts screen is opened
                    // with a back button.
                    case R.id.action_go_to_customer_accounts:
                        mWorkspace.updateBuilder()
                                .set(Workspace.WorkspaceFlag.SHOW_BACK_BUTTON, true)
                                .update();
                        goOut(R.id.menu_app_customer_accounts, null);
                        return true;
                    // A zero input sends -1 as the pager number. Any other input is converted to
                    // int, so typing 12 sends 12.
                    case R.id.appbar_take_away_id:
                        Money value1 = getView().getInputValue();
                        if (ObjectUtils.compare(value1, Money.ZERO) == 0) {
                            setPagerNumber(mWorkspace.orderId(), -1);
                        } else {
                            setPagerNumber(mWorkspace.orderId(), ServicesUtils.toInt(value1));
                        }
                        return true;
                    // Builds the order-search filters: open and closed orders of this area, from
                    // the current order's creation time up to now, plus the area and order ids to
                    // return to.
                    case R.id.appbar_qr_text:
                        // Open order search for orders of this area.
                        Bundle extra = new Bundle();
                        extra.putBoolean("SearchFilters", true);
                        extra.putBoolean("ShowClosedOrders", true);
                        extra.putBoolean("ShowOpenOrders", true);
                        extra.putSerializable("SelArea", mWorkspace.area());
                        extra.putSerializable("ShowOrdersTable", mWorkspace.area());
                        extra.putLong("ShowOrdersFrom", mWorkspace.order().data().orderCreatedTimestamp());
                        extra.putLong("ShowOrdersTo", System.currentTimeMillis());
                        extra.putSerializable("returnArea", mWorkspace.area().id());
                        extra.putSerializable("returnOrder", mWorkspace.orderId());
                        goOut(R.id.menu_app_order_search, extra);
                        return true;
                    case R.id.calc_key_undo:
                        deleteLastPayment(false);
                        return true;
                    // All three price-level ids open the same price-level choice.
                    case R.id.action_price_level_unset:
                    case R.id.action_price_level:
                    case R.id.menu_set_price_level:
                        setPriceLevel(null, null, null);
                        return true;
                    // Any other id whose tag is a PaymentMethod pays the order with the typed
                    // amount. Anything else falls through to the base presenter.
                    default:
                        // Events fired by tapping payment method button.
                        if (tag instanceof PaymentMethod) {
                            value1 = getView().getInputValue();
                            PaymentMethod paymentMethod = (PaymentMethod) tag;
                            payOrder(mWorkspace.area(), mWorkspace.orderId(), value1, paymentMethod, true, true, false);
                            return true;
                        }
                }
            } else if (tap == OnActionClickListener.LONG_TAP) {
                // A long press on a menu item always goes to the options flow, whatever amount is
                // typed.
                switch (itemId) {
                    case R.id.action_menu_item: {
                        // Events fired after tap on custom menu items.
                        if (tag instanceof SparseArray) {
                            MenuItem menuItem = (MenuItem)((SparseArray) tag).get(R.id.menu_item);
                            ProductCapacity capacity = (ProductCapacity)((SparseArray) tag).get(R.id.capacity);
                            orderMenuItemWithOptions(menuItem, capacity);
                        }
                        return true;
                    }
                    case R.id.action_order_item_zone1:
                    case R.id.action_order_item_zone2:
                        // In this case tag is the selected OrderItem.
                        handleOrderItemTouchZoneLongAction(position, tag);
                        return true;
                    case R.id.action_pick_t9_search_result:
                        if (tag instanceof SearchResultItem) {
                            orderT9SearchItem((SearchResultItem) tag, null);
                        }
                        return true;
                    case R.id.action_pick_ean_select_result:
                        if (tag instanceof SearchResultItem) {
                            orderEANSearchItem((SearchResultItem) tag, null);
                        }
                        return true;
                    case R.id.action_print_order:
                        printWorkspaceOrder(mWorkspace.orderId(), true);
                        return true;
                    // A long press on the total button opens payment directly, but only when no
                    // order item is selected.
                    case R.id.menu_total_button:
                        SelectableOrderData order = mWorkspace.order();
                        if ((order != null) && !order.isAnySelected()) {
                            openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                        }
                        return true;
                }
            } else if (tap == OnActionClickListener.MULTI_TAP) {
                // A multi-tap on a menu item orders it the same way as a short tap. Other
                // multi-tap ids go to the base presenter.
                switch (itemId) {
                    case R.id.action_menu_item:
                        // Events fired after tap on custom menu items.
                        if (tag instanceof SparseArray) {
                            handleActionClickForOrdering((SparseArray) tag);
                        }
                        return true;
                }
            }
        }
        // Make sure events from base menu views are handled.
        return super.onActionClick(itemId, position, tap, tag);
    }

    /**
     * The active panel gets the first chance at a dialog result when it implements
     * DialogResultsListener. Only results it does not consume reach the base presenter.
     */
    @Override
    public void onDialogResult(String dialogTag, int resultCode, Bundle data) {
        View panel = getView().getActivePanel();
        if (panel instanceof DialogResultsListener) {
            if (((DialogResultsListener) panel).onDialogResult(dialogTag, resultCode, data)) {
                return;
            }
        }
        super.onDialogResult(dialogTag, resultCode, data);
    }

    /**
     * Handles finished menu searches. A single result whose search symbols equal the query is
     * ordered at once; anything else is shown as a list.
     */
    @Subscribe
    public void onMenuSearchResultsEvent(MenuSearchResultsEvent ev) {
        MenuView view = getView();
        String query = ev.getQuery();
        List<SearchResultItem> results = ev.getResults();
        if (results.size() == 1) {
            SearchResultItem foundItem = results.get(0);
            // StringUtils.equals is null-safe. A single result whose symbols differ from the
            // query, for example a partial match, is shown as a list instead.
            if (StringUtils.equals(foundItem.searchSymbols(), query)) {
                // While a closed order is shown, modes 2 and 3 leave that view and start a new
                // order that carries this event under TAG_NEW_SEARCHRESULT_EVENT. In other modes
                // the hit is dropped.
                if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                    // Start a new order with the found item.
                    Bundle extras = new Bundle();
                    extras.putSerializable(TAG_NEW_SEARCHRESULT_EVENT, ev);
                    switch (mWorkspace.mode()) {
                        case 2:
                        case 3:
                            mWorkspace.updateBuilder()
                                    .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                                    .update();
                            newOrder(mWorkspace.area(), (mWorkspace.area().subLocations() > 0 ? -1 : 0), extras);
                            break;
                    }
                } else {
                    // The quantity comes from the active panel. On the menu panel it is the
                    // calculator input, where 0 becomes 1. On the T9 and EAN panels it is the
                    // holder quantity. Panel 4 orders nothing.
                    switch (view.getActivePanelId()) {
                        case 1: // Menu panel
                            Money quantity = view.getInputValue();
                            if (ObjectUtils.compare(quantity, Money.ZERO) == 0) {
                                quantity = Money.ONE;
                            }
                            orderMenuItem(foundItem, quantity);
                            break;
                        case 2: // T9 search panel
                            quantity = MoneyFactory.fromUnits(searchInputHolder.getItemQuantity(), 0);
                            orderT9SearchItem(foundItem, quantity);
                            break;
                        case 3: // EAN search panel
                            quantity = MoneyFactory.fromUnits(searchInputHolder.getItemQuantity(), 0);
                            orderEANSearchItem(foundItem, quantity);
                            break;
                    }
                }
                // The exact hit is fully handled, so the list display below is skipped.
                return;
            }
        }

        // From the menu panel, a non-empty list switches to the EAN search panel and fills it; an
        // empty list leaves the menu panel as it is. The search panels show the list even when it
        // is empty, which clears the old results.
        switch(view.getActivePanelId()) {
            case 1:
                // Menu panel is showing; flip over to the EAN search panel to show the results.
                if (!results.isEmpty()) {
                    view.showSearchPanel(SearchInputMode.EAN, mWorkspace.settings().getMenuLayout());
                    view.updateSearchResults(results);
                    view.updatePaymentMethods(mWorkspace.paymentMethods());
                }
                break;
            case 2:
            case 3:
                // Display results in panel
                view.updateSearchResults(results);
                break;
        }
    }

    /**
     * Reloads the menu when the menu of the current area has changed.
     * @param ev Menu changed event.
     */
    @Subscribe
    public void onMenuUpdateEvent(MenuChangedEvent ev) {

        // Reloads with forceReload true when a changed id equals the area's menu id, or when the
        // event holds exactly one id equal to ServicesUtils.toUuid(0L). The reload runs once for
        // each matching id.
        for (UUID menuId : ev.getMenuIds()) {
            if(ObjectUtils.equals(menuId, mWorkspace.area().menuId()) ||
                    ((ev.getMenuIds().size() == 1) && ObjectUtils.equals(menuId, ServicesUtils.toUuid(0L)))) {
                internalLoadMenuAndStock(true);
            }
        }
    }

    /**
     * Entry point for ordering one item. While a mixing selection is active, the item is mixed
     * into that selection instead. A null quantity opens the options flow. A quantity of exactly 1
     * is replaced by a non-zero calculator input: quantity 1 with input 4 orders 4, quantity 2
     * orders 2 whatever the input, and quantity 1 with input 0 orders 1.
     */
    public void orderMenuItem(MenuItem menuItem, Money quantity) {

        SelectableOrderData order = mWorkspace.order();
        if ((order != null) && order.isAnySelectedForMixing()) {
            // Wraps the item the same way a menu tap tags it, so handleActionClickForMixing can
            // read it under R.id.menu_item.
            SparseArray<Object> data = new SparseArray<>(1);
            data.put(R.id.menu_item, menuItem);
            handleActionClickForMixing(R.id.action_menu_item, data);
            return;
        }

        if (quantity != null) {
            Money inputValue = getView().getInputValue();
            orderMenuItem(menuItem, null, (quantity.compareTo(Money.ONE) == 0) && inputValue.compareTo(Money.ZERO) != 0 ? inputValue : quantity, null, null, null);
        } else {
            orderMenuItemWithOptions(menuItem, null);
        }
    }

    /**
     * Reacts to finished workspace actions by tag. Unknown tags are ignored.
     */
    @Override
    public void onWorkspaceActionDone(String tag, Bundle extra) {
        switch (tag) {
            case "GoBack":
                mNavController.goToAreaScreen(mWorkspace);
                break;
            // A read-only order goes to the payment screen; any other order is opened on this
            // screen with the action's extras.
            case "OpenOrder":
            case "NewOrder":
                // Orders flagged with attribute 16 are handled on the payment screen.
                if (mWorkspace.order().data().attribute(OrderData.READ_ONLY)) {
                    mNavController.goToPaymentScreen(mWorkspace);
                } else {
                    internalOpenOrder(extra);
                }
                break;
            case "CommitOrder":
                mNavController.goToAreaScreen(mWorkspace);
                break;
            // postOpenActions shows the description dialog instead of calling
            // handleOnClickAfterCreateNewOrder, so that handler runs here after the description is
            // set.
            case "SetDescription":
                handleOnClickAfterCreateNewOrder(extra);
                break;
            case "GotoOrderScreen":
                // Keep workspace intact but skip the back-to-menu confirmation.
                final Workspace ws = mWorkspace.newBuilder()
                        .set(Workspace.WorkspaceFlag.NO_CONFIRM_BACK_TO_MENU, true)
                        .build();
                mNavController.goToOrderScreen(ws);
                break;
            case "GotoPaySplitScreen":
                // Keep workspace intact but skip the back-to-menu confirmation.
                final Workspace ws1 = mWorkspace.newBuilder()
                        .set(Workspace.WorkspaceFlag.NO_CONFIRM_BACK_TO_MENU, true)
                        .build();
                mNavController.goToPaySplitScreen(ws1);
                break;
            // In orientation 3 a paid order stays on this screen and is only redrawn; in any other
            // orientation it moves to the payment screen.
            case "PayOrder":
                if (getView().getDisplayOrientation() == 3) {
                    getView().updateUI(mWorkspace);
                } else {
                    mNavController.goToPaymentScreen(mWorkspace);
                }
                break;
            case "OpenOrderToPay":
            case "SplitToPay":
            case "SplitOrder":
                mNavController.goToPaymentScreen(mWorkspace);
                break;
            case "CashAction":
                mNavController.goToPaymentScreen(mWorkspace);
                break;
            case "CancelCashAction":
            // Mode 1 returns to the area screen. Mode 2 starts a fresh order unless a closed order
            // is shown. Mode 3 does the same unless the PAYMENT_GOTO_AREA_SCREEN setting sends it
            // to the area screen. newOrder gets -1 when the area has sub-locations and 0
            // otherwise.
            case "CloseOrder": {
                switch (mWorkspace.mode()) {
                    case 1:
                        mNavController.goToAreaScreen(mWorkspace);
                        break;
                    case 2:
                        if (!mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                            newOrder(mWorkspace.area(), (mWorkspace.area().subLocations() > 0 ? -1 : 0), extra);
                        }
                        break;
                    case 3:
                        if (mWorkspace.settings().getBoolean(Settings.Meta.PAYMENT_GOTO_AREA_SCREEN)) {
                            mNavController.goToAreaScreen(mWorkspace);
                        } else {
                            if (!mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                                newOrder(mWorkspace.area(), (mWorkspace.area().subLocations() > 0 ? -1 : 0), extra);
                            }
                        }
                        break;
                }
                break;
            }
            case "CancelOrder":
                mNavController.goToAreaScreen(mWorkspace);
                break;
            // A reopened order stays on this screen and is only redrawn.
            case "ReopenOrder":
                getView().updateUI(mWorkspace);
                break;
        }
    }

    /**
     * Reports "menu" to the base presenter as this screen's return target.
     */
    @Override
    protected String getReturnScreen() {
        return "menu";
    }

    /**
     * Clears the mixing selection and refreshes only the row that held it, found by item id with
     * OwnOrderItemVisitor. It needs a non-null workspace order, and does nothing when no item is
     * selected for mixing.
     */
    private void deselectMixing() {
        SelectableOrderData data = mWorkspace.order();
        OrderItem selectedItem = data.mixingItem();
        if (selectedItem != null) {
            data.deselectForMixing();
            // Find index in list and send command to update visualization on panel.
            OwnOrderItemVisitor visitor = new OwnOrderItemVisitor(selectedItem.id());
            for (int i = 0; i < data.size(); ++i) {
                if (data.item(i).accept(visitor)) {
                    getView().refreshOrderItem(i);
                    break;
                }
            }
        }
    }

    /** Searches menu for all items that match query and updates menu panel. */
    private void findMenuItemsFlow(String query) {
        // Runs a single search without the relay's debounce, tied to composite. It is called with
        // an empty query to show the full menu when the product search panel opens.
        MaybeConsumers.subscribeAutoDispose(findMenuItems(query),
                composite,
                pair -> getView().updateMenu(pair.first, pair.second, false),
                throwable -> handleRxError("Find menu items", throwable)
        );
    }

    /**
     * Pairs a menu for the query with product capacity. A null query becomes empty and returns the
     * whole tree unchanged. Otherwise matches are flattened under a new root marked SEARCH, which
     * reuses the real root's id. Matching is case-insensitive on the title and applies only to
     * nodes with the ITEM attribute, so "cola" finds an item "Coca Cola" but not a category of
     * that name. The menu is read without forcing a reload. Both parts run on the RxUtils
     * schedulers.
     */
    private Maybe<Pair<MenuData, CapacityData>> findMenuItems(String query) {
        return Maybe.just(StringUtils.defaultString(query))
                .flatMap(s -> servicesFactory.obtain(MenuService.class)
                        .map(service -> service.getMenuTree(mWorkspace.area().menuId(), true, false, false))
                        .map(src -> {
                            // Do not look for menu items but return entire menu.
                            if (s.length() == 0) {
                                return new MenuData.Builder()
                                        .lastUpdateTimestamp(System.currentTimeMillis())
                                        .menu(src.menu)
                                        .build();
                            }

                            TreeNode<MenuItem> root = new TreeNode<>(new MenuItem.Builder()
                                    .title("Search results")
                                    .id(src.menu.getData().id())
                                    .attribute(MenuItem.Attribute.SEARCH, true)
                                    .build());

                            return new MenuData.Builder()
                                    .lastUpdateTimestamp(System.currentTimeMillis())
                                    .menu(findMenuItemsRecursive(src.menu, root, item -> {
                                        if (item == null) {
                                            return 1;
                                        }
                                        return item.hasAttribute(MenuItem.Attribute.ITEM)
                                                && StringUtils.containsIgnoreCase(item.title(), query) ? 0 : 1;
                                    }))
                                    .build();
                        })
                )
                .zipWith(servicesFactory.obtain(MenuService.class)
                                .map(service -> service.getProductCapacity(1, 1)),
                        Pair::create)
                .compose(RxUtils.applyMaybeSchedulers());
    }

    /**
     * Complete brute force search to find all menu items that match condition comparator.
     * @param src Original menu tree.
     * @param dst Menu tree to store found items.
     * @param cmp Comparator to evaluate items.
     * @return A pointer to dst with all matching menu items.
     */
    private static TreeNode<MenuItem> findMenuItemsRecursive(TreeNode<MenuItem> src,
                                                             TreeNode<MenuItem> dst,
                                                             Comparable<MenuItem> cmp) {

        // A comparator result of 0 means a match. The node's data is added as a direct child of
        // dst, so matches from any depth end up flat, in pre-order. For root > Drinks > {Cola,
        // Tea}, the query "a" adds Cola and then Tea.
        if (cmp.compareTo(src.getData()) == 0) {
            dst.addChild(src.getData());
        }

        // Recursion goes as deep as the tree. The source root is tested too, but it only matches
        // if it is itself an item whose title contains the query.
        if (!src.isLeaf()) {
            for (TreeNode<MenuItem> child : src.children()) {
                findMenuItemsRecursive(child, dst, cmp);
            }
        }
        
        return dst;
    }

    /**
     * Orders a tapped menu item unless a commit-before-pay or payment task is running; in that
     * case the tap only shows a snackbar.
     */
    private void handleActionClickForOrdering(SparseArray data) {
        if (!mActionFactory.hasRunningTask("CommitBeforePay")
                && !mActionFactory.hasRunningTask("PayOrder")) {
            MenuItem menuItem = (MenuItem) data.get(R.id.menu_item);
            ProductCapacity capacity = (ProductCapacity) data.get(R.id.capacity);
            Money value = getView().getInputValue();
            if (StringUtils.isNotEmpty(menuItem.unitPrompt())) {
                // Items with unit prompt are ordered with options unless a value was entered.
                if (ObjectUtils.compare(value, Money.ZERO) == 0) {
                    orderMenuItemWithOptions(menuItem, capacity);
                } else {
                    orderMenuItem(menuItem, capacity, value, null, null, null);
                }
            } else {
                // Plain items default to 1 when nothing is typed and accept whole numbers only.
                // Input 3 orders three; input 1.5 shows a warning, clears the input and orders
                // nothing.
                if (ObjectUtils.compare(value, Money.ZERO) == 0) {
                    value = Money.ONE;
                }

                if (!ServicesUtils.isIntegerValue(value)) {
                    //noinspection ConstantConditions
                    getView().showMessage(R.string.msg_warning_fractional_value_not_allowed);
                    getView().getNumberInputHelper().clear();
                } else {
                    orderMenuItem(menuItem, capacity, value, null, null, null);
                }
            }
        } else {
            getView().showSnackbarMessage(R.string.tender_payment_in_progress);
        }
    }

    /**
     * Handles actions while an order item is selected for mixing.
     * @param itemId Id selected element.
     * @param args Argument passed along with item.
     * @return true as long as consumed.
     */
    @SuppressLint("NonConstantResourceId")
    private boolean handleActionClickForMixing(@IdRes int itemId, Object args) {
        // While mixing, this id only scrolls the order list to the selected item; it does not
        // select another one.
        switch (itemId) {
            case R.id.menu_mix_items:
                SelectableOrderData orderData = mWorkspace.order();
                if (orderData != null && orderData.isAnySelectedForMixing()) {
                    int selectedPosition = orderData.data().items().indexOf(orderData.mixingItem());
                    getView().scrollOrderListToPosition(selectedPosition);
                }
                return true;
            // Appends the tapped menu item to the mixing item's existing extra options and sends
            // the whole list to mixMenuItems, so earlier mixes are kept. A mixing item must exist;
            // onActionClick and orderMenuItem check this before calling.
            case R.id.action_menu_item: {
                @SuppressWarnings("unchecked")
                MenuItem menuItem = (MenuItem)((SparseArray)args).get(R.id.menu_item);
                OrderItem item = mWorkspace.order().mixingItem();
                List<ExtraOptionsItem> items = new ArrayList<>();
                if (item.extraOptions() != null) {
                    items.addAll(item.extraOptions());
                }
                items.add(new ExtraOptionsItem(menuItem));
                mActionFactory.get(OrderAction.class)
                        .mixMenuItems(mWorkspace.orderId(), item, items)
                        .setTag(ACTION_MIX_ITEMS)
                        .execAsync();
                return true;
            }
            // Calculator keys are swallowed with a warning while mixing, so they never reach
            // handleCalculatorInput.
            case R.id.calc_key_sign:
            case R.id.calc_key_dot:
                mView.showMessage(R.string.msg_warning_function_not_allowed_mixing);
                return true;
            case R.id.calc_key_0:
            case R.id.calc_key_00:
            case R.id.calc_key_1:
            case R.id.calc_key_2:
            case R.id.calc_key_3:
            case R.id.calc_key_4:
            case R.id.calc_key_5:
            case R.id.calc_key_6:
            case R.id.calc_key_7:
            case R.id.calc_key_8:
            case R.id.calc_key_9:
                mView.showMessage(R.string.msg_warning_function_not_allowed_mixing);
                return true;
        }

        // Any other id ends mixing mode. Returning false lets onActionClick go on with the normal
        // handling of the same click.
        deselectMixing();
        // Optional MIX-item was deselected.
        return false;
    }

    /**
     * Calculator input logic for both dynamic menu and search panels.
     * Active panel ids: 1 menu, 2 T9 search, 3 EAN search, 4 number input.
     * @param viewId View id of the calculator button.
     * @param tag Object relative to calculator item.
     * @return True as long as the event is swallowed.
     */
    @SuppressLint("NonConstantResourceId")
    private boolean handleCalculatorInput(@IdRes int viewId, Object tag) {
        MenuView view = getView();
        switch (viewId) {
            // Opens the search panel in the input mode stored in settings. T9 starts with quantity
            // 1. PRODUCT mode shows the full menu at once through findMenuItemsFlow with an empty
            // query. Other modes open without an initial search.
            case R.id.menu_panel_search:
                SearchInputMode mode = SearchInputMode.fromString(
                        mWorkspace.settings().getString(Settings.Meta.INPUT_MODE));
                getView().showSearchPanel(mode, mWorkspace.settings().getMenuLayout());
                getView().updatePaymentMethods(mWorkspace.paymentMethods());
                getView().updateRounding(mWorkspace.order().data().rounding());
                if (mode == SearchInputMode.T9) {
                    getView().updateSearchUserInput(searchInputHolder.setT9ItemQuantity(1));
                } else if (mode == SearchInputMode.PRODUCT) {
                    findMenuItemsFlow("");
                    getView().updateTotal(mWorkspace);
                }
                return true;
            // Back to the menu panel: toolbar, payment methods and rounding are refreshed and the
            // menu is reloaded from cache.
            case R.id.menu_panel_menu:
            case R.id.action_search_bar_show_menu:
                getView().showMenuPanel(mWorkspace.settings().getMenuLayout());
                getView().updateToolbarMenu(mWorkspace);
                getView().updatePaymentMethods(mWorkspace.paymentMethods());
                getView().updateRounding(mWorkspace.order().data().rounding());
                internalLoadMenuAndStock(false);
                return true;
            // Moves the highlighted search result one step down or up.
            case R.id.calc_key_arrow_down:
                view.selectSearchResults(1, false);
                return true;
            case R.id.calc_key_arrow_up:
                view.selectSearchResults(-1, false);
                return true;
            // Clear resets the numeric input on panels 1 and 4. On the search panels it resets the
            // quantity (T9 to 1, EAN through resetEANItemQuantity) and empties the results.
            case R.id.calc_key_clear:
                switch (getView().getActivePanelId()) {
                    case 1:
                    case 4:
                        view.getNumberInputHelper().clear();
                        break;
                    case 2:
                        view.updateSearchUserInput(searchInputHolder.setT9ItemQuantity(1));
                        view.clearSearchResults();
                        break;
                    case 3:
                        view.updateSearchUserInput(searchInputHolder.resetEANItemQuantity());
                        view.clearSearchResults();
                        break;
                }
                return true;
            // Backspace acts only on the EAN panel; elsewhere it is swallowed.
            case R.id.calc_key_back:
                if (getView().getActivePanelId() == 3) {
                    view.updateSearchUserInput(searchInputHolder.subtractEANQuantity());
                }
                return true;
            // Multiply turns the digits typed so far into the T9 item quantity and clears the
            // results: typing 3 and then multiply sets quantity 3. An empty value or 0 shows an
            // error.
            case R.id.calc_key_multiply:
                if (StringUtils.isNotEmpty(searchInputHolder.getValue())) {
                    int newQuantity = Integer.parseInt(searchInputHolder.getValue());
                    if (newQuantity >= 1) {
                        view.updateSearchUserInput(searchInputHolder.setT9ItemQuantity(newQuantity));
                        view.clearSearchResults();
                    } else {
                        //noinspection ConstantConditions
                        view.showMessage(R.string.t9_quantity_error);
                    }
                } else {
                    //noinspection ConstantConditions
                    view.showMessage(R.string.t9_quantity_error);
                }
                return true;
            // The decimal separator is accepted only on the numeric panels 1 and 4; on other
            // panels the key is swallowed.
            case R.id.calc_key_dot:
                switch (getView().getActivePanelId()) {
                    case 4:
                    case 1:
                        view.getNumberInputHelper().addDecimalSeparator();
                        break;
                }
                return true;
            // On the numeric panels the tag string is added like a digit. On the EAN panel the
            // quantity sign flips, but not while an EAN search is running.
            case R.id.calc_key_sign:
                switch (getView().getActivePanelId()) {
                    case 4:
                    case 1:
                        view.getNumberInputHelper().addDigit((String) tag);
                        break;
                    case 3:
                        if (mActionFactory.getRunningTask(ACTION_EAN_SEARCH) == null) {
                            view.updateSearchUserInput(searchInputHolder.changeEANSign());
                        }
                        break;
                }
                return true;
            // A picked EAN entry carries its query string in the tag and starts a new EAN search,
            // unless one is already running.
            case R.id.action_pick_ean_search_result:
                if ((mActionFactory.getRunningTask(ACTION_EAN_SEARCH) == null)
                        && (tag instanceof String)) {
                    String query = (String) tag;
                    performEANSearch(query);
                }
                return true;
            // On T9 the key's number is appended and a search starts at once; presses during a
            // running T9 search are dropped. On EAN the key's string is appended to the quantity,
            // so the 00 key adds two zeros. On the numeric panels the tag string is added.
            case R.id.calc_key_0:
            case R.id.calc_key_00:
            case R.id.calc_key_1:
            case R.id.calc_key_2:
            case R.id.calc_key_3:
            case R.id.calc_key_4:
            case R.id.calc_key_5:
            case R.id.calc_key_6:
            case R.id.calc_key_7:
            case R.id.calc_key_8:
            case R.id.calc_key_9:
                switch (getView().getActivePanelId()) {
                    case 2:
                        if (mActionFactory.getRunningTask(ACTION_T9_SEARCH) == null) {
                            view.updateSearchUserInput(searchInputHolder.appendT9Key(convertT9KeyToValue(viewId)));
                            performT9Search(searchInputHolder.getValue());
                        }
                        return true;
                    case 3:
                        if (mActionFactory.getRunningTask(ACTION_EAN_SEARCH) == null) {
                            view.updateSearchUserInput(searchInputHolder.appendEANQuantity(convertEANKeyToValue(viewId)));
                        }
                        return true;
                    case 4:
                    case 1:
                        view.getNumberInputHelper().addDigit((String) tag);
                        break;
                }
                return true;
            // Enter orders the highlighted result with the holder quantity through the T9 path,
            // which also resets the T9 quantity to 1. With no highlighted result nothing happens.
            case R.id.calc_key_enter:
                SearchResultItem item = view.getSelectedSearchResult();
                if (item != null) {
                    Money quantity = MoneyFactory.fromUnits(searchInputHolder.getItemQuantity(), 0);
                    orderT9SearchItem(item, quantity);
                }
                return true;
        }
        // False lets onActionClick try its own switch for this id.
        return false;
    }

    /**
     * Handle action click event for either full menu inline menu or short action menu (left or
     * right side of a single order item).
     * @param itemId Action id.
     * @param position Zone or selected order item position.
     */
    @SuppressLint("NonConstantResourceId")
    private boolean handleOrderItemInlineAction(@IdRes int itemId, int position, Object tag) {

        // Handle Main Menu inline action.
        if (tag instanceof OrderItem) {
            // The return value says whether the tag was an OrderItem with a known action.
            // onActionClick ignores it and closes the inline menu in either case.
            final OrderItem orderItem = (OrderItem) tag;
            switch (itemId) {
                // When items are selected, the change applies to each of them; three selected
                // items each gain one. Otherwise only the tapped item changes.
                case R.id.action_one_more:
                    // If multiple order items are selected, then apply action to all selected
                    // items. Otherwise only the tapped item is changed.
                    if (mWorkspace.order().isAnySelected()) {
                        changeOrderItemsAmount(Money.ONE, false, null);
                    } else {
                        changeOrderItemAmount(orderItem, Money.ONE, false, false, null);
                    }
                    return true;
                case R.id.action_one_less:
                    if (mWorkspace.order().isAnySelected()) {
                        changeOrderItemsAmount(Money.ONE.negate(), false, null);
                    } else {
                        changeOrderItemAmount(orderItem, Money.ONE.negate(), false, false, null);
                    }
                    return true;
                case R.id.action_change_number:
                    changeOrderItemAmount(orderItem, MoneyFactory.fromUnits(Integer.MAX_VALUE, 2), true, false, null);
                    return true;
                // Removal depends on the item type. Sales items are set to zero, and all selected
                // items are when a selection exists. Promotions are zeroed only through a
                // selection. Tenders are deleted as payments. Other types are left unchanged.
                case R.id.action_remove:
                    if (orderItem.hasType(OrderType.SALES)) {
                        if (mWorkspace.order().isAnySelected()) {
                            changeOrderItemsAmount(Money.ZERO, true, null);
                        } else {
                            changeOrderItemAmount(orderItem, Money.ZERO, true, true, null);
                        }
                    } else if (orderItem.hasType(OrderType.PROMOTION) && mWorkspace.order().isAnySelected()) {
                        changeOrderItemsAmount(Money.ZERO, true, null);
                    } else if (orderItem.hasType(OrderType.TENDER)) {
                        deletePayment(mWorkspace.orderId(), orderItem.id(), false);
                    }
                    return true;
                case R.id.action_add_note:
                    setNote(orderItem, null);
                    return true;
                case R.id.action_change_course:
                    setServiceLevel(orderItem, null);
                    return true;
                case R.id.action_modify_french_menu:
                    if (tag instanceof FrenchOrderItem) {
                        frenchMenuModifyFlow(mWorkspace.orderId(), ((FrenchOrderItem)tag), null);
                    }
                    return true;
                case R.id.action_split_french_menu:
                    frenchMenuSplitFlow(mWorkspace.orderId(), orderItem.id());
                    return true;
                // The discount applies to the current selection, or to a one-item selection built
                // from the tapped item.
                case R.id.action_discount:
                    if (mWorkspace.order().isAnySelected()) {
                        List<OrderItemSelection> selection = mWorkspace.order().selection();
                        setDiscount(selection, null, null);
                    } else {
                        List<OrderItemSelection> selection = SelectableOrderData.selection(orderItem);
                        setDiscount(selection, null, null);
                    }
                    return true;
                case R.id.action_extra_option:
                    setOrderItemExtraOptions(orderItem, null);
                    return true;
                // Pending calculator input is cleared here, because digit keys are refused once
                // mixing starts and the input could not be edited further.
                case R.id.action_mix_items:
                    if (getView().getNumberInputHelper() != null) {
                        getView().getNumberInputHelper().clear();
                    }
                    selectForMixing(orderItem);
                    return true;
                // The position is passed on so the action chosen in the promotion dialog is
                // applied to the same row.
                case R.id.action_promotion_actions:
                    // Tag is the promotion item here.
                    choosePromotionItem(position, ((PromotionsOrderItem) tag));
                    return true;
                case R.id.action_print_payment_receipt:
                    printPaymentReceipt(mWorkspace.orderId(), orderItem);
                    return true;
            }
        }

        return false;
    }

    /**
     * Handle short action menu.
     * @param itemId Id of the touched zone action.
     * @param position Selected order item position.
     * @param obj Selectable object relevant for action;
     */
    @SuppressLint("NonConstantResourceId")
    private void handleOrderItemTouchZoneShortAction(int itemId, int position, Object obj) {
        // The inline menu takes one list row. When it is open above the tapped row, the position
        // is reduced by one: menu at 2 and tap at 5 gives item 4. A menu below the tap does not
        // change it.
        int inlineMenuPosition = getView().getOrderItemInlineMenuPosition();
        if ((inlineMenuPosition != -1) && (inlineMenuPosition < position)) {
            position = position - 1;
        }

        // Promotions are checked first; other order items are then handled by selectability and
        // type.
        if (obj instanceof PromotionsOrderItem) {
            handlePromotionItemTouchZoneAction(position, (PromotionsOrderItem) obj);
        } else if (obj instanceof OrderItem) {
            OrderItem orderItem = (OrderItem) obj;
            if (orderItem.isSelectable()) {
                // While a selection exists, a tap toggles this item. Items with zero or negative
                // quantity cannot be selected and only show a warning.
                if (mWorkspace.order().isAnySelected()) {
                    // Toggle this item in the current selection.
                    if (ObjectUtils.compare(orderItem.quantity(), Money.ZERO) > 0) {
                        toggleOrderItemSelectionAt(position, true);
                    } else {
                        getView().showMessage(R.string.msg_warning_select_negative_amount);
                    }
                } else if ((ObjectUtils.compare(orderItem.quantity(), Money.ZERO) > 0)) {
                    // Unconfirmed items get the zone inline menus.
                    if (!orderItem.hasStatus(OrderStatus.CONFIRMED)) {
                        switch (itemId) {
                            case R.id.action_order_item_zone1:
                                // Check if zone1 inline menu is already visible; if true, then remove it.
                                if (getView().getOrderItemInlineMenuZone() == 1) {
                                    getView().removeOrderItemInlineMenu();
                                } else {
                                    // Copies the shared template, so the removals below affect
                                    // only this menu.
                                    List<ToolbarItem> menuItems = new ArrayList<>(ToolbarMenu.ORDER_LIST_ZONE1_MENU);
                                    // Items without a service level lose the course action. French
                                    // menus also lose course, mix, note and extra option; all
                                    // other items lose the French menu actions.
                                    if (orderItem.serviceLevel() == null) {
                                        ToolbarMenu.removeItem(menuItems, R.id.action_change_course);
                                    }
                                    if (orderItem instanceof FrenchOrderItem) {
                                        ToolbarMenu.removeItems(menuItems, R.id.action_change_course, R.id.action_mix_items, R.id.action_add_note, R.id.action_extra_option);
                                    } else {
                                        ToolbarMenu.removeItems(menuItems, R.id.action_modify_french_menu, R.id.action_split_french_menu);
                                    }
                                    showInlineMenu(position, 1, menuItems);
                                }
                                break;
                            case R.id.action_order_item_zone2:
                                // Check if zone2 inline menu is already visible; if true, then remove it.
                                if (getView().getOrderItemInlineMenuZone() == 2) {
                                    getView().removeOrderItemInlineMenu();
                                } else {
                                    // Zone 2 hides one more and one less for unit-prompt items,
                                    // and discount for items with a workflow.
                                    List<ToolbarItem> menuItems = new ArrayList<>(ToolbarMenu.ORDER_LIST_ZONE2_MENU);
                                    if (orderItem.hasUnitPrompt()) {
                                        ToolbarMenu.removeItems(menuItems, R.id.action_one_more, R.id.action_one_less);
                                    }
                                    if (orderItem.hasWorkflow()) {
                                        ToolbarMenu.removeItem(menuItems, R.id.action_discount);
                                    }
                                    showInlineMenu(position, 2, menuItems);
                                }
                                break;
                        }
                    } else {
                        // Item is confirmed.
                        if (orderItem instanceof FrenchOrderItem) {
                            // Check if zone1 inline menu is already visible, if true, then remove it
                            if (getView().getOrderItemInlineMenuZone() == 1) {
                                getView().removeOrderItemInlineMenu();
                            } else {
                                FrenchOrderItem frenchItem = (FrenchOrderItem) orderItem;
                                // Confirmed French menus lose note, extra option, course and mix;
                                // modify is also dropped when the item is no longer modifiable.
                                List<ToolbarItem> menuItems = new ArrayList<>(ToolbarMenu.ORDER_LIST_ZONE1_MENU);
                                ToolbarMenu.removeItems(menuItems,
                                        R.id.action_add_note, R.id.action_extra_option, R.id.action_change_course,
                                        R.id.action_mix_items);
                                if (!frenchItem.isModifiable()) {
                                    ToolbarMenu.removeItem(menuItems, R.id.action_modify_french_menu);
                                }
                                showInlineMenu(position, 1, menuItems);
                            }
                        } else {
                            // Item is confirmed and not a french menu
                            changeOrderItemAmount(orderItem, orderItem.quantity(), false, false, null);
                        }
                    }
                } else {
                    // Check if zone1 inline menu is already visible; if true, then remove it.
                    if (getView().getOrderItemInlineMenuZone() == 1) {
                        getView().removeOrderItemInlineMenu();
                    } else {
                        // Items with zero or negative quantity only get the delete menu.
                        showInlineMenu(position, 1, ToolbarMenu.ORDER_LIST_DELETE_MENU);
                    }
                }
            } else if (orderItem.hasType(OrderType.DISCOUNT)) {
                // A tap on a discount line opens the order-wide discount choice.
                setDiscount(null, null, null);
            } else if (orderItem.hasType(OrderType.RECYCLING)) {
                // Recycling and payment lines toggle their fixed zone-1 menus. For tender lines
                // the tap can only close an open menu.
                if (getView().getOrderItemInlineMenuZone() == 1) {
                    getView().removeOrderItemInlineMenu();
                } else {
                    showInlineMenu(position, 1, ToolbarMenu.ORDER_LIST_RECYCLING);
                }
            } else if (orderItem.hasType(OrderType.PAYMENT)) {
                if (getView().getOrderItemInlineMenuZone() == 1) {
                    getView().removeOrderItemInlineMenu();
                } else {
                    showInlineMenu(position, 1, ToolbarMenu.ORDER_LIST_PAYMENT_PRINT_MENU);
                }
            } else if (orderItem.hasType(OrderType.TENDER)) {
                if (getView().getOrderItemInlineMenuZone() == 1) {
                    getView().removeOrderItemInlineMenu();
                }
            }
            // Refreshed after every order-item tap, because the taps above may have changed the
            // selection.
            getView().updatePaymentMethodsVisibility(mWorkspace);
        }
    }

    /**
     * A long press toggles selection directly, with the same inline-menu position shift as the
     * short action. Promotions only need to be selectable; other items also need a positive
     * quantity.
     */
    private void handleOrderItemTouchZoneLongAction(int position, Object obj) {
        int inlineMenuPosition = getView().getOrderItemInlineMenuPosition();
        if ((inlineMenuPosition != -1) && (inlineMenuPosition < position)) {
            position = position - 1;
        }

        if (obj instanceof PromotionsOrderItem){
            PromotionsOrderItem promoItem = ((PromotionsOrderItem) obj);
            if (promoItem.isSelectable()) {
                togglePromotionItemSelectionAt(promoItem, position, true);
                getView().updatePaymentMethodsVisibility(mWorkspace);
            }
        } else if (obj instanceof OrderItem) {
            OrderItem orderItem = (OrderItem) obj;
            if (orderItem.isSelectable()) {
                if (ObjectUtils.compare(orderItem.quantity(), Money.ZERO) > 0) {
                    toggleOrderItemSelectionAt(position, true);
                    getView().updatePaymentMethodsVisibility(mWorkspace);
                } else {
                    getView().showMessage(R.string.msg_warning_select_negative_amount);
                }
            }
        }
    }

    /**
     * With a selection active, a promotion line is toggled. Otherwise the promotion menu in zone 1
     * is opened or closed. Non-selectable promotions ignore the tap.
     */
    private void handlePromotionItemTouchZoneAction(int p, PromotionsOrderItem promoItem) {
        // Only selectable promotion items are allowed
        if (promoItem.isSelectable()) {
            if (mWorkspace.order().isAnySelected()) {
                togglePromotionItemSelectionAt(promoItem, p, true);
                getView().updatePaymentMethodsVisibility(mWorkspace);
            } else {
                // Check if inline menu is already visible; if true, then remove it.
                if (getView().getOrderItemInlineMenuZone() == 1) {
                    getView().removeOrderItemInlineMenu();
                } else {
                    List<ToolbarItem> menuItems = new ArrayList<>(ToolbarMenu.ORDER_LIST_PROMOTION_MENU);
                    showInlineMenu(p, 1, menuItems);
                }
            }
        }
    }

    /** Orders all items of the promotion once more. */
    private void orderPromotionAgainFlow(PromotionsOrderItem promoItem) {
        // Builds a selection from each item of the promotion with its own quantity, passes it to
        // changeItemsAmount with Money.ONE, and applies the returned order data.
        MaybeConsumers.subscribeAutoDispose(Observable.fromIterable(promoItem.promotions())
                .collect(ArrayList<OrderItemSelection>::new, (list, orderItem) -> {
                    list.add(new OrderItemSelection(orderItem, orderItem.quantity()));
                }).toMaybe()
                .flatMap(selection -> servicesFactory.obtain(OrderService.class)
                        .map(service -> service.changeItemsAmount(mWorkspace.orderId(), selection, Money.ONE, false, "", null))
                        .compose(RxUtils.applyMaybeSchedulers())),
                composite,
                data -> updateOrderData(data),
                throwable -> handleRxError("Order a promotion again", throwable)
        );
    }

    /**
     * The dialog returns an action id and the chosen item. They are handled as if that action had
     * been picked from the inline menu of the same row. Nothing happens when the dialog completes
     * empty.
     */
    private void choosePromotionItem(final int position, PromotionsOrderItem promotionItem) {
        MaybeConsumers.subscribeAutoDispose(
                getView().showSelectPromotionsItemDialog(promotionItem.promotions(), mWorkspace.session()),
                disposeOnPause(),
                bundle -> {
                    int actionId = bundle.getInt("action");
                    OrderItem orderItem = (OrderItem) bundle.getSerializable("item");
                    handleOrderItemInlineAction(actionId, position, orderItem);
                }
        );
    }

    /**
     * Fetches the current area again and copies its title, sub-locations, occupied sub-locations
     * and menu id into the workspace area, keeping its other fields. Then the UI is redrawn.
     */
    private void internalLoadArea() {
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(AreaService.class)
                        .map(service -> service.getArea(mWorkspace.area().id(), AreaService.AREA_MODE_NORMAL))
                        .map(AreaData::area)
                        .compose(RxUtils.applyMaybeSchedulers()),
                disposeOnPause(),
                area -> {
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder()
                                    .title(area.title())
                                    .subLocations(area.subLocations())
                                    .occupiedSubLocations(area.occupiedSubLocations())
                                    .menuId(area.menuId())
                                    .build())
                            .update();
                    getView().updateUI(mWorkspace);
                },
                throwable -> handleRxError("Load area", throwable)
        );
    }

    /**
     * Same refetch as internalLoadArea, with the orders count added; it then always starts a new
     * order.
     */
    private void internalLoadPosArea() {
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(AreaService.class)
                        .map(service -> service.getArea(mWorkspace.area().id(), AreaService.AREA_MODE_NORMAL))
                        .map(AreaData::area)
                        .compose(RxUtils.applyMaybeSchedulers()),
                disposeOnPause(),
                area -> {
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder()
                                    .title(area.title())
                                    .subLocations(area.subLocations())
                                    .occupiedSubLocations(area.occupiedSubLocations())
                                    .ordersCount(area.ordersCount())
                                    .menuId(area.menuId())
                                    .build())
                            .update();
                    // Traced: both branches give -1 when the area has sub-locations and 0 when it
                    // has none. With 3 sub-locations, mode 3 and mode 1 both give -1.
                    if ((area.subLocations() > 0) && (mWorkspace.mode() == 3)) {
                        newOrder(mWorkspace.area(), -1, null);
                    } else {
                        newOrder(mWorkspace.area(), (mWorkspace.area().subLocations() <= 0 ? 0 : -1), null);
                    }
                },
                throwable -> handleRxError("Load area", throwable)
        );
    }

    /**
     * Reload Reactive IO flow to obtain product menu.
     */
    private void internalLoadMenuAndStock(boolean forceReload) {
        // Loads the menu tree and product capacity together, and neither reaches the view unless
        // both succeed. forceReload goes to the menu service and picks the first capacity argument
        // (3 when forced, 2 otherwise). The view is also told whether the load was forced.
        MaybeConsumers.subscribeAutoDispose(
                Maybe.zip(servicesFactory.obtain(MenuService.class)
                                .map(service -> service.getMenuTree(mWorkspace.area().menuId(), true, forceReload, false)),
                        servicesFactory.obtain(MenuService.class)
                                .map(service -> service.getProductCapacity(
                                        forceReload ? 3 : 2,
                                        3)),
                        Pair::create)
                        .compose(RxUtils.applyMaybeSchedulers()),
                disposeOnPause(),
                pair -> getView().updateMenu(pair.first, pair.second, forceReload),
                throwable -> handleRxError("Load product menu", throwable)
        );
    }

    /**
     * Reopens the workspace order. Read-only orders go to the payment screen. Others load the menu
     * if the view has none yet, then run postOpenActions with the given extras.
     */
    private void internalOpenOrder(Bundle extra) {
        MaybeConsumers.subscribeAutoDispose(openOrder(mWorkspace.area(), mWorkspace.orderId(), false),
                disposeOnPause(),
                orderData -> {
                    if(orderData.attribute(OrderData.READ_ONLY)) {
                        mNavController.goToPaymentScreen(mWorkspace);
                    } else {
                        // Load the menu if it is not loaded yet.
                        if (!getView().hasMenu()) {
                            internalLoadMenuAndStock(false);
                        }
                        postOpenActions(extra);
                    }
                }, throwable -> handleRxError("Open order", throwable)
        );
    }

    private void postOpenActions(Bundle extras) {
        // When the orientation is 3 and no payment methods are cached, they are requested instead
        // of redrawing now. In every other case the UI is redrawn at once.
        if ((getView().getDisplayOrientation() == 3) &&
                (mWorkspace.paymentMethods() == null)) {
            requestPaymentMethods(mWorkspace.orderId());
        } else {
            getView().updateUI(mWorkspace);
        }
        // Don't show the order description dialog again after a restart.
        SelectableOrderData order = mWorkspace.order();
        // The description dialog is offered only for areas that ask for it, only for an order with
        // no new or confirmed items, and not after a restart. setOrderDescription gets the extras;
        // the SetDescription case later gives its extras to the same post-creation handler. In all
        // other cases that handler runs now.
        if (mWorkspace.area().isShowOrderDescriptionDialog()
                && !order.data().attribute(OrderData.HAS_NEW_ITEMS)
                && !order.data().attribute(OrderData.HAS_CONFIRMED_ITEMS)) {
            if (!isRestarted()) {
                setOrderDescription(null, extras);
            }
        } else {
            handleOnClickAfterCreateNewOrder(extras);
        }
    }

    /**
     * While the view reports the drawer as locked, it stays shut and a finish-payment warning is
     * shown instead.
     */
    private void openCalcDrawer() {
        MenuView view = getView();
        if (view.isCalcDrawerLocked()) {
            view.showMessage(R.string.tender_finish_payment_first);
        } else {
            view.openCalcDrawer();
        }
    }

    /**
     * After ordering, the T9 quantity goes back to 1 and the results are cleared, ready for the
     * next search.
     */
    private void orderT9SearchItem(SearchResultItem item, Money quantity) {
        orderMenuItem(item, quantity);
        getView().updateSearchUserInput(searchInputHolder.setT9ItemQuantity(1));
        getView().clearSearchResults();
    }

    /**
     * Same as the T9 variant, but resets the EAN quantity instead.
     */
    private void orderEANSearchItem(SearchResultItem item, Money quantity) {
        orderMenuItem(item, quantity);
        getView().updateSearchUserInput(searchInputHolder.resetEANItemQuantity());
        getView().clearSearchResults();
    }

    /**
     * Tagged so handleCalculatorInput can drop T9 digit keys while this search runs.
     */
    private void performT9Search(String query) {
        mActionFactory.get(MenuAction.class)
                .searchMenu(query, SearchInputMode.T9, null)
                .setTag(ACTION_T9_SEARCH)
                .execAsync();
    }

    private void performEANSearch(String query) {
        mActionFactory.get(MenuAction.class)
                .searchMenu(query, SearchInputMode.EAN, null)
                .setTag(ACTION_EAN_SEARCH)
                .execAsync();
    }

    /**
     * Only one item can be selected for mixing, so a previous selection is cleared first. The row
     * is found by item id; if the item is not in the order, nothing is selected.
     */
    private void selectForMixing(OrderItem orderItem) {
        SelectableOrderData data = mWorkspace.order();
        if (data.isAnySelectedForMixing()) {
            deselectMixing();
        }
        OwnOrderItemVisitor visitor = new OwnOrderItemVisitor(orderItem.id());
        for (int i = 0; i < data.size(); ++i) {
            if (data.item(i).accept(visitor)) {
                data.selectForMixing(orderItem, i);
                getView().refreshOrderItem(i);
                break;
            }
        }
    }

    /**
     * Shows the inline menu for the main screen. Trims all menu options depending on user
     * permissions.
     * @param position The selected position in the order list.
     * @param zone ID of the pressed zone
     * @param menuItems The relevant menu items.
     */
    private void showInlineMenu(int position, int zone, List<ToolbarItem> menuItems) {
        // Remove and one-less are dropped only when deleting positions is not allowed and the
        // selection has confirmed items. Discount is dropped only when all three discount
        // permissions are NO.
        boolean hasConfirmedItems = mWorkspace.order().selectionHasConfirmedItems();
        if ((mWorkspace.session().permission(Session.Permission.DELETE_ORDER_POSITION) == Session.PermissionValue.NO) &&
                hasConfirmedItems) {
            ToolbarMenu.removeItems(menuItems, R.id.action_remove, R.id.action_one_less);
        }

        if ((mWorkspace.session().permission(Session.Permission.GIVE_FREE_DISCOUNT) == Session.PermissionValue.NO) &&
                (mWorkspace.session().permission(Session.Permission.GIVE_FIXED_DISCOUNT) == Session.PermissionValue.NO) &&
                (mWorkspace.session().permission(Session.Permission.GIVE_DAMAGE) == Session.PermissionValue.NO)) {
            ToolbarMenu.removeItem(menuItems, R.id.action_discount);
        }
        getView().showOrderItemInlineMenu(position, zone, menuItems);
    }

    private void showPaymentQRCode() {
        // Set before the flow starts, so rotating the device does not flip the screen while the QR
        // code is shown. Each way the subscription can end resets it.
        blockFlipOver = true;
        MaybeConsumers.subscribeAutoDispose(
                // Check if the order needs to be committed first and prompt user.
                Maybe.just(mWorkspace.order().data().attribute(OrderData.HAS_NEW_ITEMS | OrderData.HAS_MODIFIED))
                    .flatMap(needsCommit -> {
                        // New or modified items must be confirmed and committed before a code is
                        // shown. A negative answer filters the flow to empty, so it completes
                        // without a code.
                        if (needsCommit) {
                            return getView().showConfirmRxYesNoDialog(
                                    R.string.menu_dialog_confirm_order_title,
                                    R.string.menu_dialog_confirm_order_message
                            ).filter(choice -> choice == RxDialogChoice.POSITIVE)
                                    .flatMap(choice -> servicesFactory.obtain(OrderService.class)
                                            .map(service -> service.commitOrder(mWorkspace.orderId(), true, false, true))
                                            .compose(RxUtils.applyMaybeSchedulers())
                                            .doOnSuccess(orderData -> updateOrderData(orderData)));
                        } else {
                            return Maybe.just(mWorkspace.order().data());
                        }
                    }).flatMap(data -> servicesFactory.obtain(PaymentService.class)
                        .map(service -> service.downloadQRCode())
                        .compose(RxUtils.applyMaybeSchedulers()))
                    .flatMap(file -> getView().showPaymentQRCode(file))
                    .flatMap(status -> {
                            // A status of PAYING or CLOSED finalizes the order as closed and ends
                            // the flow empty. Any other status reopens the order.
                            if (status.equals("PAYING") ||
                                    status.equals("CLOSED")) {
                                internalFinalizeOrder("CloseOrder", null);
                                return Maybe.empty();
                            } else {
                                return openOrder(mWorkspace.area(), mWorkspace.orderId(), false);
                            }
                    }),
                composite,
                orderData -> {
                    // After a reopen the order may already be closed; in that case it is finalized
                    // as well.
                    blockFlipOver = false;
                    if (mWorkspace.order().data().isClosed()) {
                        internalFinalizeOrder("CloseOrder", null);
                    }
                },
                throwable -> {
                    handleRxError("Show QR code", throwable);
                    blockFlipOver = false;
                },
                () -> blockFlipOver = false);
    }

    /**
     * Lists the returnable packages, lets the user edit them in a dialog, and registers the result
     * as recycling deposits. The returned order data then updates the workspace.
     */
    private void collectDepositItems() {
        MaybeConsumers.subscribeAutoDispose(
                servicesFactory.obtain(OrderService.class)
                        .map(OrderService::getReturnablePackages)
                        .compose(RxUtils.applyMaybeSchedulers())
                        .flatMap(packages -> getView().showRecyclingContainerCollectionDialog(packages))
                        .flatMap(packages -> servicesFactory.obtain(OrderService.class)
                                .map(service -> service.registerRecyclingDeposits(packages))
                                .compose(RxUtils.applyMaybeSchedulers())),
                composite,
                data -> updateOrderData(data),
                throwable -> handleRxError("Collect deposit items", throwable)
        );
    }

    /**
     * Like collectDepositItems but without a dialog: each package is reset before it is
     * registered.
     */
    private void removeDepositItems() {
        MaybeConsumers.subscribeAutoDispose(
                servicesFactory.obtain(OrderService.class)
                        .map(OrderService::getReturnablePackages)
                        .compose(RxUtils.applyMaybeSchedulers())
                        .flatMap(packages -> {
                            for (ReturnablePackage returnablePackage : packages) {
                                returnablePackage.reset();
                            }
                            return Maybe.just(packages);
                        })
                        .flatMap(packages -> servicesFactory.obtain(OrderService.class)
                                .map(service -> service.registerRecyclingDeposits(packages))
                                .compose(RxUtils.applyMaybeSchedulers())),
                composite,
                data -> updateOrderData(data),
                throwable -> handleRxError("Remove deposit items", throwable)
        );
    }

    /**
     * Fetches the order's fiscal code, shows it for editing, and sends the update only on a
     * positive choice. Scan events are ignored from subscription until the flow ends in any way.
     * The subscription lasts until destroy rather than pause.
     */
    private void fiscalCodeRxFlow() {
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(OrderService.class)
                        .map(OrderService::getFiscalCode)
                        .compose(RxUtils.applyMaybeSchedulers())
                        .flatMap(fiscalCodeDataObject -> getView().showFiscalCodesDialog(fiscalCodeDataObject)
                                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE))
                        .flatMap(retValue -> servicesFactory.obtain(OrderService.class)
                                    .map(service -> service.updateFiscalCode(retValue.fiscalCodeDataObject))
                                    .compose(RxUtils.applyMaybeSchedulers()))
                        .doOnSubscribe(disposable -> ignoreScanEvents = true)
                        .doFinally(() -> ignoreScanEvents = false),
                disposeOnDestroy(),
                data -> updateOrderData(data),
                throwable -> handleRxError("Show fiscal codes dialog", throwable)
        );
    }

    /**
     * Orientation flips pass to the base presenter except while blockFlipOver is set.
     */
    @Override
    protected void orientationChange(int orientation, int threshold) {
        if (!blockFlipOver) {
            super.orientationChange(orientation, threshold);
        }
    }

    /**
     * Maps calculator keys to the strings appended to the EAN quantity. The 00 key yields two
     * digits, and any other id yields an empty string, which appends nothing.
     */
    @SuppressLint("NonConstantResourceId")
    private static String convertEANKeyToValue(@IdRes int viewId) {
        switch (viewId) {
            case R.id.calc_key_0:
                return "0";
            case R.id.calc_key_00:
                return "00";
            case R.id.calc_key_1:
                return "1";
            case R.id.calc_key_2:
                return "2";
            case R.id.calc_key_3:
                return "3";
            case R.id.calc_key_4:
                return "4";
            case R.id.calc_key_5:
                return "5";
            case R.id.calc_key_6:
                return "6";
            case R.id.calc_key_7:
                return "7";
            case R.id.calc_key_8:
                return "8";
            case R.id.calc_key_9:
                return "9";
            default:
                return StringUtils.EMPTY;
        }
    }

    /**
     * Maps calculator keys to T9 digits. The 00 key and unknown ids both yield 0.
     */
    @SuppressLint("NonConstantResourceId")
    private static int convertT9KeyToValue(@IdRes int viewId) {
        switch (viewId) {
            case R.id.calc_key_0:
                return 0;
            case R.id.calc_key_1:
                return 1;
            case R.id.calc_key_2:
                return 2;
            case R.id.calc_key_3:
                return 3;
            case R.id.calc_key_4:
                return 4;
            case R.id.calc_key_5:
                return 5;
            case R.id.calc_key_6:
                return 6;
            case R.id.calc_key_7:
                return 7;
            case R.id.calc_key_8:
                return 8;
            case R.id.calc_key_9:
                return 9;
            default:
                return 0;
        }
    }

}
