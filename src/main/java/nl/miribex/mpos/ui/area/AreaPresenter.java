/*
 * Drives the area screen, which shows a floor or table plan. Area data is loaded either through
 * tagged AreaAction tasks, whose results come back as bus events, or through AreaService Maybe
 * chains, and is then pushed to AreaView through updateUI. Short taps, long taps, drag-and-drop
 * and dialog results are routed to the order workflows inherited from WorkspacePresenter: new,
 * open, move, merge, pay, serviced and reprint. mAreaId, mParentAreaId and mActivePage are shared
 * by all handlers; onCreate sets them from the workspace or from saved state. The @Subscribe
 * methods only receive events between onResume and onPause. A Handler re-runs the area load on a
 * fixed interval.
 */
package nl.miribex.mpos.ui.area;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.clientaction.StartOrderClientAction;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import io.reactivex.Maybe;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.AreaDataReceivedEvent;
import nl.miribex.mpos.eventbus.AreaExtraInfoReceivedEvent;
import nl.miribex.mpos.eventbus.ClientActionEvent;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.area.map.AreaMapData;
import nl.miribex.mpos.ui.common.SelectOrderRxDialog;
import nl.miribex.mpos.ui.main.MainPresenter;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Singleton
public class AreaPresenter extends WorkspacePresenter implements OnActionClickListener {
    /**
     * Dialog tag passed to showActionDialog for long taps and matched again in onDialogResult.
     */
    public static final String DIALOG_SELECT_ACTION = "SelectActionDlg";

    /**
     * Extras keys attached to AreaAction tasks and read back from the extras of
     * AreaExtraInfoReceivedEvent.
     */
    private static final String TAG_SELECTED_ACTION = "SelectedAction";
    private static final String TAG_SELECTED_AREA = "SelectedArea";
    /**
     * Keys for onSaveState, read back in onCreate when savedInstanceState is non-null.
     */
    private static final String TAG_AREA_ID = "SelAreaId";
    private static final String TAG_PARENT_AREA_ID = "ParentAreaId";
    private static final String TAG_ORDER_ID = "OrderId";

    /**
     * The two selection tags tell selectAreaItem how to react; TAG_AUTO_SELECTION and
     * TAG_RELOAD_DATA are task tags matched in the event handlers.
     */
    private static final String TAG_LONG_TAP_SELECTION = "LongTapSelect";
    private static final String TAG_SHORT_TAP_SELECTION = "ShortTapSelect";
    private static final String TAG_AUTO_SELECTION = "AutoSelect";
    private static final String TAG_RELOAD_DATA = "ReloadAreaData";
    private static final String TAG_ACTIVE_PAGE = "ActivePage";

    /**
     * Extras key for the drop target area of a drag, used together with TAG_SELECTED_AREA for the
     * drag start.
     */
    private static final String TAG_SELECTED_AREA_END = "SelectedAreaEnd";

    /**
     * Posted on the bus every time onResume runs.
     */
    public static final String ACTION_START_FACILITY_SCREEN = "FacilityScreenStart";

    /**
     * Task tags for getAreaExtraInfo requests whose single-order result is handled in
     * onAreaExtraInfoReceivedEvent.
     */
    private static final String ACTION_OPEN_ORDER = "OpenOrder";
    private static final String ACTION_SELECT_ACTION = "SelectOrder";

    private static final String ACTION_DROP_SINGLE_ORDER = "DropSingleOrder";

    /**
     * Message what-code for the periodic reload; the message obj carries the area UUID to reload.
     */
    private static final int MSG_RELOAD_FACILITY_GRID = 1;

    private final NavigationController mNavController;

    /**
     * Area currently shown; mParentAreaId null means there is no level above, so goBack does
     * nothing.
     */
    private UUID mAreaId;
    private UUID mParentAreaId;
    /**
     * 0 is the normal page and 1 the open-orders page; selectPage never stores 2.
     */
    private int mActivePage;

    /**
     * Every call to loadAreaData that passes its running-task check clears pending messages and
     * posts one new message, so at most one reload is pending. When that message fires,
     * loadAreaData runs again and schedules the next one. onPause removes all messages.
     */
    private final Handler mAutoUpdateHandler = new Handler(
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == MSG_RELOAD_FACILITY_GRID) {
                        UUID areaId = (UUID) msg.obj;
                        loadAreaData(areaId);
                    }
                    // Returning false lets the Handler's own handleMessage run as well.
                    return false;
                }
            }
    );

    /**
     * Called by the Dagger adapter with the six bindings it resolves.
     */
    @Inject
    public AreaPresenter(AreaView view, NavigationController navController,
                         ActionFactory actionFactory, ServicesFactory servicesFactory,
                         Bus bus, Workspace workspace) {
        super(view, navController, actionFactory, servicesFactory, bus, workspace);
        mNavController = navController;
    }

    @Override
    public AreaView getView() {
        // The constructor hands an AreaView to the superclass, so this cast matches what was
        // bound.
        return (AreaView) super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle args) {
        // The view is bound only after the superclass has set itself up, and before the ids are
        // chosen.
        super.onCreate(savedInstanceState, args);
        getView().onBindView(this);
        // A fresh start takes the area and page from the workspace; a restore takes them from the
        // bundle written by onSaveState.
        if (savedInstanceState == null) {
            mAreaId = mWorkspace.area().id();
            mParentAreaId = mWorkspace.area().parentId();
            // Page 1 (open orders) is chosen when the workspace carries USE_OPEN_ORDERS_VIEW;
            // otherwise page 0.
            mActivePage = mWorkspace.has(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW)
                    ? 1 : 0;
        } else {
            mAreaId = (UUID) getSerializable(savedInstanceState, TAG_AREA_ID);
            mParentAreaId = (UUID) getSerializable(savedInstanceState, TAG_PARENT_AREA_ID);
            mActivePage = getInt(savedInstanceState, TAG_ACTIVE_PAGE);
        }

        // Orientation 3 never opens the drawer automatically; other orientations open it only when
        // ALWAYS_SHOW_TABLE_SELECT is set.
        if (getView().getDisplayOrientation() != 3
                && mWorkspace.settings().getBoolean(Settings.Meta.ALWAYS_SHOW_TABLE_SELECT)) {
            getView().openCalcDrawer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before selectPage lets the AreaDataReceivedEvent tagged TAG_RELOAD_DATA,
        // which the reload started below produces, reach onAreaDataReceivedEvent.
        mEventBus.register(this);
        mEventBus.post(new ActionEvent(ACTION_START_FACILITY_SCREEN));
        // Reloads the stored page, which also restarts the periodic reload that onPause stopped.
        selectPage(mActivePage);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Later events are no longer handled, and the pending periodic reload is dropped with the
        // next line.
        mEventBus.unregister(this);
        mAutoUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveState(Bundle outState) {
        // Writes exactly the three values onCreate reads back on restore.
        outState.putSerializable(TAG_AREA_ID, mAreaId);
        outState.putSerializable(TAG_PARENT_AREA_ID, mParentAreaId);
        outState.putInt(TAG_ACTIVE_PAGE, mActivePage);
    }

    @Subscribe
    public void onClientActionEvent(ClientActionEvent ev) {
        if (ev.hasClientAction(StartOrderClientAction.class)) {
            StartOrderClientAction action = ev.getClientAction(StartOrderClientAction.class);
            UUID orderId = action.getOrderId();
            // Only the id and parentId are filled in, and the title "Root" that has the menu
            // screen load the rest. The parent is the current parent area, not one reported by
            // the client action.
            AreaItem fakeItem = new AreaItem.Builder()
                    .id(action.getAreaId())
                    .parentId(mParentAreaId)
                    .title(MainPresenter.ROOT)
                    .build();
            // The order id travels as an extra, so the handler opens that exact order instead of
            // reading it from the returned summary.
            mActionFactory.get(AreaAction.class)
                    .getAreaExtraInfo(fakeItem.id(), AreaService.AREA_MODE_NORMAL, 0)
                    .setTag(TAG_AUTO_SELECTION)
                    .setExtra(TAG_SELECTED_AREA, fakeItem)
                    .setExtra(TAG_ORDER_ID, orderId)
                    .execAsync();
        }
    }

    @Subscribe
    public void onAreaDataReceivedEvent(AreaDataReceivedEvent ev) {
        if (TAG_RELOAD_DATA.equals(ev.getTag())) {
            AreaMapData data = ev.getAreaData();
            // A change of either the id or the parent id counts as a new area; for example, the
            // same id under a different parent still updates both fields.
            boolean isNewArea = ObjectUtils.notEqual(mAreaId, data.area().id())
                    || ObjectUtils.notEqual(mParentAreaId, data.area().parentId());
            if (isNewArea) {
                mAreaId = data.area().id();
                mParentAreaId = data.area().parentId();
            }
            // isNewArea is passed on so the view can tell navigation apart from a refresh of the
            // same area.
            getView().updateUI(mWorkspace, data, isNewArea, mActivePage);
            if (StringUtils.isNotEmpty(data.message())) {
                getView().showMessageDialog(data.message());
            }
        }
    }

    @Subscribe
    public void onAreaExtraInfoReceivedEvent(AreaExtraInfoReceivedEvent ev) {
        Bundle extra = ev.getExtras();
        switch (ev.getTag()) {
            case ACTION_SELECT_ACTION:
                {
                    AreaItem area = (AreaItem) getSerializable(extra, TAG_SELECTED_AREA);
                    AreaMenuAction action = (AreaMenuAction) getSerializable(extra, TAG_SELECTED_ACTION);
                    OrderSummaryData res = ev.getAreaExtraInfo();
                    // The request was made for an area with one order; if the summary now holds a
                    // different count, nothing happens.
                    if (res.size() == 1) {
                        OrderSummaryItem order = res.item(0);
                        UUID orderId = order.id();
                        internalExecuteAction(action, true, area, orderId);
                    }
                }
                break;
            case ACTION_OPEN_ORDER:
                {
                    AreaItem area = (AreaItem) getSerializable(extra, TAG_SELECTED_AREA);
                    OrderSummaryData res = ev.getAreaExtraInfo();
                    if (res.size() == 1) {
                        OrderSummaryItem order = res.item(0);
                        UUID orderId = order.id();
                        openOrder(area, orderId, false, null);
                    }
                }
                break;
            // Here the order id comes from the client action, so the summary size is not checked.
            case TAG_AUTO_SELECTION:
                {
                    // Stores whether the open-orders page was active, the same way as before any
                    // order is opened from this screen.
                    mWorkspace.updateBuilder()
                            .set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW,
                                    mActivePage == 1)
                            .update();
                    AreaItem area = (AreaItem) getSerializable(extra, TAG_SELECTED_AREA);
                    UUID orderId = (UUID) getSerializable(extra, TAG_ORDER_ID);
                    openOrder(area, orderId, false, null);
                }
                break;
            case ACTION_DROP_SINGLE_ORDER:
                {
                    AreaItem start = (AreaItem) getSerializable(extra, TAG_SELECTED_AREA);
                    AreaItem end = (AreaItem) getSerializable(extra, TAG_SELECTED_AREA_END);
                    OrderSummaryData res = ev.getAreaExtraInfo();
                    // Moves the single order from the drag start area to the drop target.
                    if (res.size() == 1) {
                        OrderSummaryItem order = res.item(0);
                        UUID orderId = order.id();
                        moveOrder(start, orderId, end, 0, null);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onActionClick(int actionId, int position, int tap, Object tag) {
        // Tap 1 routes short-tap style actions and tap 2 long-tap and drag-and-drop actions.
        // Unhandled ids fall through to the superclass.
        if (tap == OnActionClickListener.SHORT_TAP) {
            // Every case except action_go_to_customer_accounts returns true; that one breaks, so
            // after navigating the call still reaches super.onActionClick with the same arguments.
            switch (actionId) {
                case R.id.action_go_to_customer_accounts:
                    mWorkspace.updateBuilder()
                            .set(Workspace.WorkspaceFlag.SHOW_BACK_BUTTON, true)
                            .targetAreaId(mAreaId)
                            .update();
                    mNavController.execNavDrawerAction(R.id.menu_app_customer_accounts, OnActionClickListener.SHORT_TAP);
                    break;
                case R.id.action_area_page_selected:
                    // The tag is the page index as an Integer; index 2 goes to customer accounts
                    // instead of switching pages.
                    selectPage((int) tag);
                    return true;
                case R.id.action_show_child_table_map:
                    // The facility id is read from the Intent extras under "facilityId" and loaded
                    // only when it differs from the current area.
                    if (tag instanceof Intent) {
                        UUID newFacilityId = (UUID) getSerializable(((Intent) tag).getExtras(), "facilityId");
                        if (ObjectUtils.notEqual(newFacilityId, mAreaId)) {
                            loadAreaData(newFacilityId);
                        }
                    }
                    return true;
                // View type 2 is the facilities view and 1 the table plan; switchViewType stores
                // the choice and reloads.
                case R.id.menu_area_change_facilities:
                    switchViewType(2);
                    return true;
                case R.id.menu_area_change_tableplan:
                    switchViewType(1);
                    return true;
                case R.id.menu_area_up_level:
                    goBack();
                    return true;
                case R.id.action_area_item_selected:
                    selectAreaItem((AreaItem) tag, TAG_SHORT_TAP_SELECTION);
                    return true;
            }
        } else if (tap == OnActionClickListener.LONG_TAP) {
            switch (actionId) {
                case R.id.action_area_item_selected:
                    if (tag instanceof AreaItem) {
                        AreaItem area = (AreaItem) tag;
                        // An area without orders, or any area outside view type 1, opens the
                        // action dialog. An area with orders in view type 1 starts dragging one of
                        // its orders.
                        if (area.ordersCount() == 0) {
                            selectAreaItem(area, TAG_LONG_TAP_SELECTION);
                        } else {
                            AreaView view = getView();
                            if (view.getActiveViewType() == 1) {
                                view.beginDragOrder(area);
                            } else {
                                selectAreaItem(area, TAG_LONG_TAP_SELECTION);
                            }
                        }
                    }
                    return true;
                case R.id.action_area_item_dropped:
                    if (tag instanceof AreaDragDropInfo) {
                        AreaDragDropInfo dd = (AreaDragDropInfo) tag;
                        // Dropping an area onto itself is treated like a long tap on it.
                        if (ObjectUtils.equals(dd.dragStart.id(), dd.dragEnd.id())) {
                            AreaItem area = dd.dragStart;
                            selectAreaItem(area, TAG_LONG_TAP_SELECTION);
                        } else if (dd.dragStart.ordersCount() == 1) {
                            mActionFactory.get(AreaAction.class)
                                    .getAreaExtraInfo(dd.dragStart.id(), AreaService.AREA_MODE_NORMAL, 0)
                                    .setTag(ACTION_DROP_SINGLE_ORDER)
                                    .setExtra(TAG_SELECTED_AREA, dd.dragStart)
                                    .setExtra(TAG_SELECTED_AREA_END, dd.dragEnd)
                                    .execAsync();
                        } else {
                            // With several orders the user picks one in a dialog; the subscription
                            // is tied to composite and moves the chosen order.
                            MaybeConsumers.subscribeAutoDispose(getView()
                                    .showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions()
                                    .setArea(dd.dragStart)),
                                    composite,
                                    selection -> moveOrder(dd.dragStart, selection.selectedOrderId,
                                            dd.dragEnd, 0, null));
                        }
                    }
                    return true;
                case R.id.action_area_item_drag_hover_child_table_map:
                    // While hovering over a child map during a drag, that map is loaded without
                    // comparing it to the current area.
                    if (tag instanceof UUID) {
                        UUID newFacilityId = (UUID) tag;
                        loadAreaData(newFacilityId);
                    }
                    return true;
                case R.id.action_area_item_dropped_void:
                    // Dropping onto empty space of the workspace's own area does nothing; any
                    // other UUID loads that area. The comparison uses mWorkspace.area().id(), not
                    // mAreaId.
                    if (tag instanceof UUID && ObjectUtils.equals(tag, mWorkspace.area().id())) {
                        // do nothing here
                    } else if (tag instanceof UUID) {
                        UUID selectedAreaId = (UUID) tag;
                        loadAreaData(selectedAreaId);
                    }
                    return true;
            }
        }
        return super.onActionClick(actionId, position, tap, tag);
    }

    @Override
    public void onDialogResult(String tag, int button, Bundle data) {
        // Only the positive button of the select-action dialog is handled here; every other tag or
        // button goes to the superclass.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            switch (tag) {
                case DIALOG_SELECT_ACTION:
                    AreaItem area = AreaActionDialog.getArea(data);
                    AreaMenuAction action = AreaActionDialog.getAction(data);
                    // These three actions run with no order id.
                    if (action == AreaMenuAction.NEW_ORDER
                        || action == AreaMenuAction.MERGE_ORDERS
                        || action == AreaMenuAction.REPRINT_ORDER) {
                        internalExecuteAction(action, true, area, null);
                    } else if (action == AreaMenuAction.SEARCH_ORDERS) {
                        gotoSearchScreenFlow(area);
                    } else {
                        // The remaining actions need an order: none for 0 orders, a summary fetch
                        // for 1, a picker dialog for more. With 0 the id passed is null, so
                        // SELECT_SERVICE_LEVEL returns without doing anything.
                        if (area.ordersCount() == 0) {
                            internalExecuteAction(action, true, area, null);
                        } else if (area.ordersCount() == 1) {
                            mActionFactory.get(AreaAction.class)
                                    .getAreaExtraInfo(area.id(), AreaService.AREA_MODE_NORMAL, 0)
                                    .setTag(ACTION_SELECT_ACTION)
                                    .setExtra(TAG_SELECTED_AREA, area)
                                    .setExtra(TAG_SELECTED_ACTION, action)
                                    .execAsync();
                        } else {
                            MaybeConsumers.subscribeAutoDispose(getView()
                                    .showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(area)),
                                    composite,
                                    selection -> internalExecuteAction(action, true, area, selection.selectedOrderId));
                        }
                    }
                    break;
                default:
                    super.onDialogResult(tag, button, data);
                    break;
            }
        } else {
            super.onDialogResult(tag, button, data);
        }
    }

    @Override
    public void goBack() {
        // At the top level there is no parent id, so nothing is loaded.
        if (mParentAreaId != null) {
            loadAreaData(mParentAreaId);
        }
    }

    /**
     * Opens order search for one area, with a window from a computed start time up to now.
     */
    private void gotoSearchScreenFlow(AreaItem area) {
        // The start time is the earliest creation time among the area's orders that are not
        // closed, minus one hour. If every order is closed or there are none, reduce yields
        // nothing and the session's shift start time is used. For example, with a closed order at
        // 08:00 and open orders at 11:00 and 12:00, the minimum is 11:00 and the search starts at
        // 10:00.
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(AreaService.class)
                .map(s -> s.getAreaExtraInfo(area.id(), AreaService.AREA_MODE_NORMAL, 0))
                .toObservable()
                .flatMapIterable(OrderSummaryData::items)
                .filter(oi -> !oi.attribute(OrderSummaryItem.Attributes.CLOSED))
                .map(OrderSummaryItem::orderCreatedTimestamp)
                .reduce((a, b) -> Math.min(a, b))
                .map(l -> {
                    // The earliest timestamp minus one hour. For orders created at 10:00 and 11:00
                    // the start is 09:00.
                    // Non-positive timestamps pass through unchanged.
                    return l > 0 ? (l - 3600000L) : l;
                })
                .defaultIfEmpty(mWorkspace.session().shiftStartTime())
                .compose(RxUtils.applyMaybeSchedulers()),
                disposeOnPause(),
                startTime -> {
                    // Search shows both open and closed orders for this table; "returnArea"
                    // carries the current area id.
                    Bundle extra = new Bundle();
                    extra.putBoolean("SearchFilters", true);
                    extra.putBoolean("ShowClosedOrders", true);
                    extra.putBoolean("ShowOpenOrders", true);
                    extra.putSerializable("ShowOrdersTable", area);
                    extra.putLong("ShowOrdersFrom", startTime);
                    extra.putLong("ShowOrdersTo", System.currentTimeMillis());
                    extra.putSerializable("returnArea", mAreaId);
                    goOut(R.id.menu_app_order_search, extra);
                },
                throwable -> handleRxError("Goto search screen", throwable));
    }

    /**
     * isLongTapAction is only used by OPEN_ORDER, which passes it on as the "LongTapAction" extra.
     */
    private void internalExecuteAction(AreaMenuAction action, boolean isLongTapAction, AreaItem selectedItem,
                                       UUID selectedOrderId) {
        switch (action) {
            case SELECT_SERVICE_LEVEL:
                if (selectedOrderId == null)
                    return;
                // After the service level is set, the area is reloaded through rxLoadAreaData,
                // whose doOnSuccess updates the view, so the success consumer is empty.
                MaybeConsumers.subscribeAutoDispose(selectServiceLevel(selectedItem.id(), selectedOrderId)
                        .flatMap(o -> rxLoadAreaData(mAreaId)),
                        disposeOnPause(),
                        ev -> { },
                        throwable -> handleRxError("Select service level", throwable));
                break;
            case NEW_ORDER:
                mWorkspace.updateBuilder()
                        .set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW,
                                mActivePage == 1)
                        .update();
                // An area with sub-locations passes -1; one without passes 0.
                newOrder(selectedItem, selectedItem.subLocations() > 0 ? -1 : 0, null);
                break;
            case OPEN_ORDER:
                mWorkspace.updateBuilder()
                        .set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW,
                                mActivePage == 1)
                        .update();
                Bundle extra = new Bundle();
                // Read back in onWorkspaceActionDone to choose between the order and menu screens.
                extra.putBoolean("LongTapAction", isLongTapAction);
                openOrder(selectedItem, selectedOrderId, false, extra);
                break;
            case MOVE_ORDER:
                moveOrder(selectedItem, selectedOrderId, null, 0, null);
                break;
            case MERGE_ORDERS:
                mergeOrders(selectedItem, null);
                break;
            case PAY_ORDER:
                openOrderToPay(selectedItem, selectedOrderId);
                break;
            case SET_SERVICED:
                setServiced(selectedItem, selectedOrderId);
                break;
            case REPRINT_ORDER:
                reprintClosedOrderOnTableFlow(selectedItem);
                break;
        }
    }

    @Override
    public void onWorkspaceActionDone(String tagAction, Bundle data) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null && order.data().attribute(OrderData.READ_ONLY)) {
            mNavController.goToPaymentScreen(mWorkspace);
        } else {
            switch (tagAction) {
                case "OpenOrder":
                    if (order.data().isPaymentStarted()) {
                        // already in payment - go directly to payment screen
                        mNavController.goToPaymentScreen(mWorkspace);
                        break;
                    }
                    boolean goToMenuScreen;
                    // Example: a long-tap open in orientation 3 goes to the menu screen, in
                    // orientation 1 or 2 to the order screen, and in any other orientation nothing
                    // is navigated.
                    if (data != null && data.getBoolean("LongTapAction")) {
                        // order screen for orientations 1 and 2, menu screen for 3, nothing otherwise
                        switch (getView().getDisplayOrientation()) {
                            case 1:
                            case 2:
                                goToMenuScreen = false;
                                break;
                            case 3:
                                goToMenuScreen = true;
                                break;
                            default:
                                return;
                        }
                    } else {
                        // menu screen then
                        goToMenuScreen = true;
                    }
                    if (goToMenuScreen) {
                        mNavController.goToMenuScreen(mWorkspace);
                    } else {
                        mNavController.goToOrderScreen(mWorkspace);
                    }
                    break;
                case "OpenOrderToPay":
                    mNavController.goToPaymentScreen(mWorkspace);
                    break;
                case "NewOrder":
                case "ReopenOrder":
                    mNavController.goToMenuScreen(mWorkspace);
                    break;
                // These actions stay on this screen and only reload the current area.
                case "MoveOrder":
                case "MergeOrder":
                case "SetServiced":
                    loadAreaData(mAreaId);
                    break;
            }
        }
    }

    /**
     * Same mode choice as loadAreaData, but returned as a Maybe instead of a tagged task, and the
     * periodic reload is not touched. For example, page 0 with AREA_DEFAULT_VIEW 1 asks for
     * AREA_MODE_WITH_SUBPLANS, while page 1 always asks for AREA_MODE_OPEN_ORDERS.
     */
    private Maybe<AreaMapData> rxLoadAreaData(UUID areaId) {
        int mode = pageIndexToMode(mActivePage);
        if (1 == mWorkspace.settings().getInt(Settings.Meta.AREA_DEFAULT_VIEW)
                && mode == AreaService.AREA_MODE_NORMAL) {
            mode = AreaService.AREA_MODE_WITH_SUBPLANS;
        }
        // A copy of mode for the lambda, which needs a variable that is not reassigned.
        int finalMode = mode;
        return servicesFactory.obtain(AreaService.class)
                .map(s -> s.getArea(areaId, finalMode))
                .map(data -> new AreaMapData(getView().getActivity(), data))
                .compose(RxUtils.applyMaybeSchedulers())
                .doOnSuccess(data -> {
                    // Same new-area check and view update as in onAreaDataReceivedEvent, run once
                    // the result is delivered.
                    boolean isNewArea = ObjectUtils.notEqual(mAreaId, data.area().id())
                            || ObjectUtils.notEqual(mParentAreaId, data.area().parentId());
                    if (isNewArea) {
                        mAreaId = data.area().id();
                        mParentAreaId = data.area().parentId();
                    }
                    getView().updateUI(mWorkspace, data, isNewArea, mActivePage);
                    if (StringUtils.isNotEmpty(data.message())) {
                        getView().showMessageDialog(data.message());
                    }
                });
    }

    private void loadAreaData(UUID areaId) {
        // While a reload task is running the whole call is skipped, including the rescheduling. A
        // timer tick that lands then schedules no next tick, so periodic reloads stop until a
        // later call gets through.
        if (!mActionFactory.hasRunningTask(TAG_RELOAD_DATA)) {
            int mode = pageIndexToMode(mActivePage);
            if (1 == mWorkspace.settings().getInt(Settings.Meta.AREA_DEFAULT_VIEW)
                    && mode == AreaService.AREA_MODE_NORMAL) {
                mode = AreaService.AREA_MODE_WITH_SUBPLANS;
            }
            // Clears any pending tick before scheduling a new one, so repeated calls never stack
            // timers.
            mAutoUpdateHandler.removeCallbacksAndMessages(null);
            mActionFactory
                    .get(AreaAction.class)
                    .getArea(areaId, mode)
                    .setTag(TAG_RELOAD_DATA)
                    .execAsync();
            Message m = mAutoUpdateHandler.obtainMessage(MSG_RELOAD_FACILITY_GRID);
            m.obj = areaId;
            mAutoUpdateHandler.sendMessageDelayed(m, Config.FACILITY_AUTO_UPDATE_INTERVAL);
        }
    }

    private static int pageIndexToMode(int idx) {
        // Page 1 maps to the open-orders mode; 0 and any other index map to the normal mode.
        return idx == 1 ? AreaService.AREA_MODE_OPEN_ORDERS : AreaService.AREA_MODE_NORMAL;
    }

    private void selectAreaItem(AreaItem areaItem, String tag) {
        // A null item is ignored. A non-POS area with children is entered whatever the tap kind.
        if (areaItem != null) {
            if (!areaItem.hasType(AreaItem.Type.POS) && areaItem.hasChildren()) {
                loadAreaData(areaItem.id());
            } else {
                switch (tag) {
                    case TAG_SHORT_TAP_SELECTION:
                        // Short taps branch on the order count: 0 starts a new order, 1 opens it,
                        // more show a picker. POS areas start a new order in every case.
                        int ordersCount = areaItem.ordersCount();
                        switch (ordersCount) {
                            case 0:
                                mWorkspace.updateBuilder()
                                        .set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW,
                                                mActivePage == 1)
                                        .update();
                                newOrder(areaItem, areaItem.subLocations() > 0 ? -1 : 0, null);
                                break;
                            case 1:
                                mWorkspace.updateBuilder()
                                        .set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW,
                                                mActivePage == 1)
                                        .update();
                                if (areaItem.hasType(AreaItem.Type.POS)) {
                                    // pos tables shortcut to new order
                                    newOrder(areaItem, areaItem.subLocations() > 0 ? -1 : 0, null);
                                } else {
                                    // non pos tables open first order
                                    mActionFactory
                                            .get(AreaAction.class)
                                            .getAreaExtraInfo(areaItem.id(), AreaService.AREA_MODE_NORMAL, 0)
                                            .setTag(ACTION_OPEN_ORDER)
                                            .setExtra(TAG_SELECTED_AREA, areaItem)
                                            .execAsync();
                                }
                                break;
                            default:
                                if (areaItem.hasType(AreaItem.Type.POS)) {
                                    // pos tables shortcut to new order
                                    newOrder(areaItem, areaItem.subLocations() > 0 ? -1 : 0, null);
                                } else {
                                    // non pos tables show select order dialog
                                    MaybeConsumers.subscribeAutoDispose(getView()
                                            .showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(areaItem)),
                                            composite,
                                            selection -> internalExecuteAction(AreaMenuAction.OPEN_ORDER, false, areaItem, selection.selectedOrderId));
                                }
                                break;
                        }
                        break;
                    case TAG_LONG_TAP_SELECTION:
                        // Long taps open the action dialog; "NoReprint" is added when the
                        // session's REPRINT_ORDER permission is NO.
                        Bundle extra = new Bundle();
                        if (mWorkspace.session().permission(Session.Permission.REPRINT_ORDER) == Session.PermissionValue.NO) {
                            extra.putBoolean("NoReprint", true);
                        }
                        getView().showActionDialog(DIALOG_SELECT_ACTION, areaItem, extra);
                        break;
                }
            }
        }
    }

    private void selectPage(int idx) {
        // Page 2 stores the current area as the target and opens customer accounts without
        // changing mActivePage; other indices become the active page and reload the area.
        if (idx == 2) {
            mWorkspace.updateBuilder()
                    .targetAreaId(mAreaId)
                    .update();
            mNavController.manageCustomerAccounts();
        } else {
            mActivePage = idx;
            loadAreaData(mAreaId);
        }
    }

    private void switchViewType(int viewType) {
        // The stored view type is read again by loadAreaData, so it changes the mode of this and
        // every later reload.
        mWorkspace.settings().setInt(Settings.Meta.AREA_DEFAULT_VIEW, viewType);
        loadAreaData(mAreaId);
    }
}
