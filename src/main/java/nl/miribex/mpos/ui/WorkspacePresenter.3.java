package nl.miribex.mpos.ui;

import android.os.Bundle;
import android.util.SparseArray;

import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;
import io.reactivex.disposables.CompositeDisposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.MenuSearchResultsEvent;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.common.SelectOrderRxDialog;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class WorkspacePresenter extends FragmentPresenter {
    protected final ActionFactory mActionFactory;
    protected final NavigationController mNavController;
    protected final Workspace mWorkspace;
    protected final Bus mEventBus;
    protected final CompositeDisposable composite = new CompositeDisposable();
    protected boolean ignoreScanEvents = false;

    /**
     * Handles single taps on actions that don't relate to the
     * currently selected order.
     */
    @Override
    public boolean onActionClick(int menuId, int position, int action, Object tag) {
        // Only action 1 is handled. Any other action returns false so the caller can handle it.
        if (action != 1) {
            return false;
        }
        switch (menuId) {
            case R.id.action_go_back:
            case R.id.action_system_back:
                // A shown closed order is cleared and the view refreshed before navigating back.
                if (mWorkspace.mode() == 3
                        && mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                    mWorkspace.updateBuilder().clearOrder()
                            .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                            .update();
                    getView().updateUI(mWorkspace);
                }
                goBack();
                return true;
            case R.id.menu_app_customer_accounts:
            case R.id.menu_app_goto_area:
            case R.id.menu_app_order_search:
            case R.id.menu_app_sales_channels:
            case R.id.menu_app_shift_management:
            case R.id.menu_app_logoff:
            case R.id.menu_app_settings:
            case R.id.menu_app_stock_editor:
            case R.id.menu_app_unexpected_payments:
                // A tag that is not a Bundle is passed on as null.
                goOut(menuId, (tag instanceof Bundle ? (Bundle) tag : null));
                return true;
            case R.id.menu_app_external_weblinks:
                getView().showWeblinkDialog("DlgWebLinks", mWorkspace.session().webLinks());
                return true;
            case R.id.menu_app_reopen_order:
                reopenClosedOrder(null, true, null, "");
                return true;
            case R.id.menu_app_reprint_order:
                reprintClosedOrderFlow(ServicesUtils.NONE_ID, true, true);
                return true;
            case R.id.menu_app_reopen_reprint_order:
                chooseClosedOrder();
                return true;
            case R.id.menu_app_messages:
                List<ServerNotification> notifications = mWorkspace.serverNotifications();
                // The notifications dialog is skipped when the workspace has no list.
                if (notifications != null) {
                    getView().showNotificationsDialog("NotificationsDialog", notifications);
                }
                findTableByNumber((String) tag, null, null);
                return false;
            case R.id.navigation_table_search_button:
                findTableByNumber((String) tag, null, null);
                return false;
            case R.id.menu_app_disable_print_ticket:
                // Toggles the current session setting.
                boolean isPrintDisable = getWorkspace().session().isDisablePrintTicket();
                disablePrintTicket(!isPrintDisable);
                return true;
            case R.id.menu_app_tutorials_link:
                MaybeConsumers.subscribeAutoDispose(
                        getView().showTutorialsRxDialog(
                                getView().getString(R.string.tutorials_dialog_title))
                                .filter(choice -> choice == RxDialogChoice.POSITIVE),
                        composite,
                        choice -> mNavController.goToWebViewScreen(
                                mWorkspace,
                                getView().getString(R.string.tutorials_dialog_title),
                                "https://tutorials.example/?utm_medium=frontoffice&utm_source=cta&utm_campaign=url&utm_content=tutorials&utm_term=44414"
                        ));
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles taps while a closed order is displayed: going back leaves the
     * closed order, other actions start a new order and keep the tap in its extras.
     */
    public boolean handleActionClickShowClosedOrder(int menuId, int position, int action, Object tag) {
        if (action != 1) {
            return false;
        }
        switch (menuId) {
            case R.id.action_go_back:
            case R.id.action_system_back:
                // The closed order is cleared before goBack, so the workspace no longer holds it.
                if (mWorkspace.mode() == 3) {
                    mWorkspace.updateBuilder().clearOrder()
                            .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                            .update();
                    goBack();
                }
                return false;
            case R.id.action_menu_item:
            case R.id.action_pick_ean_select_result:
            case R.id.action_pick_t9_search_result:
            case R.id.action_print_order:
            case R.id.appbar_take_away_id:
            case R.id.menu_app_reopen_reprint_order:
            case R.id.menu_cash_actions:
            case R.id.menu_check_balance:
            case R.id.menu_collect_recycling_containers:
            case R.id.menu_link_customer:
            case R.id.menu_menu_description:
            case R.id.menu_open_cash_drawer:
            case R.id.menu_order_print:
            case R.id.menu_parked_list:
            case R.id.menu_scan_code:
            case R.id.menu_select_table:
                Bundle extras = new Bundle();
                extras.putInt("ClickNewItemMenuId", menuId);
                extras.putInt("ClickNewItemMenuTap", action);
                extras.putInt("ClickNewItemMenuPosition", position);
                // A tag that is neither a SparseArray nor Serializable is dropped, so the replayed
                // click gets a null tag.
                if (tag instanceof SparseArray) {
                    extras.putSparseParcelableArray(
                            "ClickNewItemMenuTag", (SparseArray) tag);
                } else if ((tag instanceof Serializable)) {
                    extras.putSerializable(
                            "ClickNewItemSearchResultItem", (Serializable) tag);
                }
                // The click is only stored and replayed when a closed order is shown in mode 2 or
                // 3. The method returns true even when nothing is done.
                if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                    int mode = mWorkspace.mode();
                    if (mode == 2
                            || mode == 3) {
                        // The flag is cleared before newOrder is called, so the new order is not
                        // treated as a closed one. The extras carry the keys that
                        // handleOnClickAfterCreateNewOrder reads back.
                        mWorkspace.updateBuilder()
                                .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                                .update();
                        newOrder(mWorkspace.area(),
                                mWorkspace.area().subLocations() > 0 ? -1 : 0,
                                extras);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Replays a click stored under the ClickNewItem keys by passing it to onActionClick, then
     * posts any stored search-result event on the bus. Null extras are ignored.
     */
    public void handleOnClickAfterCreateNewOrder(Bundle extras) {
        if (extras != null) {
            int menuId = extras.getInt("ClickNewItemMenuId");
            int action = extras.getInt("ClickNewItemMenuTap");
            int position = extras.getInt("ClickNewItemMenuPosition");
            // getSparseParcelableArray returns null when the key is absent, and then the
            // serializable search result is used as the tag.
            Object tag = extras.getSparseParcelableArray("ClickNewItemMenuTag");
            if (tag == null) {
                tag = extras.getSerializable("ClickNewItemSearchResultItem");
            }
            // Bundle.getInt returns 0 for a missing key, so extras without a stored click replay
            // nothing here.
            if (menuId > 0 && action > 0) {
                onActionClick(menuId, position, action, tag);
            }
            MenuSearchResultsEvent menuSearchResultEvent = (MenuSearchResultsEvent) extras.
                    getSerializable("ClickNewItemSearchResultEvent");
            if (menuSearchResultEvent != null) {
                mEventBus.post(menuSearchResultEvent);
            }
        }
    }

    /**
     * Does nothing by default; sub-classes may override it.
     */
    public void onWorkspaceActionDone(String actionTag, Bundle extras) {
    }

    public boolean listeningScanEvents() {
        // Scan events are listened to unless ignoreScanEvents is set.
        return !ignoreScanEvents;
    }


    public void cancelCashAction() {
        SelectableOrderData selectedOrder = mWorkspace.order();
        if (selectedOrder != null) {
            // Only runs when an order is selected.
            internalCancelCashAction(true, R.id.action_system_back, null);
        }
    }

    public void changeOrderItemAmount(OrderItem orderItem, Money value, boolean absolute,
                                      boolean deleteOrderItem, String pincode) {

        // a relative increase is always allowed
        boolean canDeleteNewOrderItem = mWorkspace.session().permission
                (Session.Permission.DELETE_ORDER_POSITION) == Session.PermissionValue.YES ||
                !absolute && ObjectUtils.compare(value, Money.ZERO) > 0;

        // New items can always be changed. Other items need DELETE_ORDER_POSITION, a relative
        // increase, or a pincode. The extras keep every argument, so the change can be repeated
        // once a pincode is entered.
        if ((!orderItem.hasStatus(OrderStatus.NEW)) && !canDeleteNewOrderItem && pincode == null) {
            Bundle extras = new Bundle(5);
            extras.putSerializable("SelOrderItem", orderItem);
            extras.putString("MenuItemQuantity", value.toString());
            extras.putBoolean("AbsoluteValue", absolute);
            extras.putBoolean("DeleteOrderItem", deleteOrderItem);
            getView().showPincodeDialog("DlgManagerDelItem", extras);
        } else if (ObjectUtils.compare(value, MoneyFactory.fromUnits(Integer.MAX_VALUE, 2)) == 0) {
            Bundle extras = new Bundle(4);
            extras.putSerializable("SelOrderItem", orderItem);
            extras.putString("Pincode", pincode);

            getView().showChangeOrderItemAmountDialog(
                    "DlgChangeOrderItemAmount",
                    orderItem,
                    extras
            );
        } else {
            List<OrderItemSelection> selection = new ArrayList<>(1);
            boolean exactQuantity = orderItem.quantity().compareTo(value) == 0;
            // A relative change on an item whose quantity differs from the value selects one unit;
            // otherwise the whole quantity is selected. For example, with a quantity of 3, a
            // relative value of 2 selects 1, while an absolute value of 5 selects 3.
            selection.add(new OrderItemSelection(orderItem, !absolute && !exactQuantity ?
                    Money.ONE : orderItem.quantity()));

            // Confirmed items are sent under the OrderMenuItem tag, and all others under
            // ChangeOrderItem.
            String actionTag = orderItem.hasStatus(OrderStatus.CONFIRMED) ?
                    "OrderMenuItem" :
                    "ChangeOrderItem";
            changeOrderItemFlow(
                    actionTag, mWorkspace.orderId(), selection, value, absolute,
                    // a cancellation reason may only be asked for confirmed items being deleted
                    orderItem.hasStatus(OrderStatus.CONFIRMED) && deleteOrderItem,
                    pincode);
        }
    }

    public void changeOrderItemsAmount(Money value, boolean absolute, String pincode) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            UUID orderId = mWorkspace.orderId();
            List<OrderItemSelection> selection = order.selection();
            boolean anyConfirmed = order.selectionHasConfirmedItems();

            // A positive value takes this path with no permission check. Confirmed items are
            // tagged OrderMenuItem.
            if (ObjectUtils.compare(value, Money.ZERO) > 0) {
                String actionTag = anyConfirmed ?
                        "OrderMenuItem" :
                        "ChangeOrderItem";
                mActionFactory.get(OrderAction.class).changeItemsAmount(
                        orderId, selection, Money.ONE, absolute, pincode, null
                ).setTag(actionTag).execAsync();
            } else if (pincode == null) {
                boolean canDeleteSelectedItems = mWorkspace.session().permission
                        (Session.Permission.DELETE_ORDER_POSITION) == Session.PermissionValue.YES ||
                        !absolute && ObjectUtils.compare(value, Money.ZERO) > 0;
                if (canDeleteSelectedItems || !anyConfirmed) {
                    changeOrderItemFlow("ChangeOrderItem", orderId,
                            selection, value, absolute, anyConfirmed, null);
                } else if (order.selectionSize() > 0) {
                    Bundle extras = new Bundle(4);
                    extras.putString("MenuItemQuantity", value.toString());
                    extras.putBoolean("AbsoluteValue", absolute);
                    getView().showPincodeDialog(
                            "DlgManagerDelItems", extras);
                }
            }
            else
                changeOrderItemFlow("ChangeOrderItem", orderId,
                        selection, value, absolute, anyConfirmed, pincode);
        }
    }

    private void changeOrderItemFlow(final String actionTag,
                                     final UUID orderId, List<OrderItemSelection> selection,
                                     Money value, boolean absolute, boolean anyConfirmed,
                                     String pincode) {
        // A cancellation reason is only asked for when confirmed items are affected and the
        // session enables it.
        boolean ask = anyConfirmed && mWorkspace.session().orderItemCancellationReasonEnabled();
        if (ask) {
            openOrderItemCancellationDialog(actionTag, orderId, selection, value, absolute,
                    pincode);
        } else {
            changeOrderItem(actionTag, orderId, selection,
                    value, absolute, pincode, null);
        }
    }

    private void changeOrderItem(final String actionTag, final UUID orderId,
                                 List<OrderItemSelection> selection, Money value,
                                 boolean absolute, String pincode,
                                 String cancellationReason) {
        mActionFactory.get(OrderAction.class).changeItemsAmount(
                orderId, selection, value, absolute, pincode, cancellationReason)
                .setTag(actionTag).execAsync();
    }

    private void openOrderItemCancellationDialog(final String actionTag,
                                                 final UUID orderId,
                                                 List<OrderItemSelection> selection,
                                                 Money value, boolean absolute,
                                                 String pincode) {
        // The change is sent only after a reason is delivered. If the dialog completes without a
        // value, nothing changes. The subscription is held in the composite.
        MaybeConsumers.subscribeAutoDispose(
                getCancellationReasonRxFlow(),
                composite,
                cancellationReason -> changeOrderItem(actionTag, orderId,
                        selection, value, absolute, pincode, cancellationReason),
                throwable -> handleRxError("Set delete order item reason", throwable)
        );
    }

    public void chooseClosedOrder() {
        // The reprint button is shown unless reprinting is NO, so ASK_CODE still shows it.
        MaybeConsumers.subscribeAutoDispose(
                getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions()
                        .withReopenButton()
                        .withReprintButton(mWorkspace.session().permission(
                                Session.Permission.REPRINT_ORDER) != Session.PermissionValue.NO
                        )
                        .closedOrdersMode(false)),
                composite,
                choice -> {
                    switch (choice.action) {
                        case REOPEN_ORDER:
                            reopenClosedOrder(choice.selectedOrderId, true, null, "");
                            break;
                        case REPRINT_ORDER:
                            reprintClosedOrderFlow(choice.selectedOrderId, false, true);
                            break;
                        case SELECT_ORDER:
                            // Selecting an order passes the long-tap state where the reprint
                            // button passes false.
                            reprintClosedOrderFlow(choice.selectedOrderId, choice.longTap, true);
                            break;
                    }
                }
        );
    }


    public void closeOrder(boolean confirm) {
        closeOrder(confirm, null);
    }

    public void closeOrder(boolean confirm, Bundle extras) {
        // With confirm set, only the dialog is shown. The close request is sent only on a call
        // with confirm false.
        if (confirm) {
            mView.showConfirmYesNoDialog("DlgConfirmClose",
                    R.string.tender_dialog_close_order_title,
                    R.string.tender_dialog_close_order_message, extras
            );
        } else {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(OrderAction.class).closeOrder(orderId)
                    .setTag("CloseOrder").setExtras(extras).execAsync();
        }
    }

    public void commitOrder() {
        if (mWorkspace.order() != null) {
            // Only runs when an order is selected.
            internalCommitOrder(false, null, false);
        }
    }

    public void commitOrderWithTag(String actionTag, Bundle extras) {
        if (mWorkspace.order() != null) {
            // A null bundle is replaced by a new one. A bundle passed in gets the SelActionTag key
            // added to it.
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putString("SelActionTag", actionTag);
            internalCommitOrder(false, extras, false);
        }
    }

    public void commitPayment() {
        SelectableOrderData selectableOrder = mWorkspace.order();
        // Uses the same attribute 16 check as deleteLastPayment and deletePayment.
        if (selectableOrder != null && !selectableOrder.data().attribute(16)) {
            mActionFactory.get(PaymentAction.class).commitPayment(mWorkspace.orderId())
                    .setTag("CommitPayment").execAsync();
        }
    }

    public void clearOrderListSelection() {
        SelectableOrderData selOrder = mWorkspace.order();
        // The list is refreshed only when a selection was actually cleared.
        if (selOrder != null && selOrder.isAnySelected()) {
            selOrder.deselect();
            getView().refreshOrderList();
        }
    }

    public void deleteLastOrderedItem() {
        mActionFactory.get(OrderAction.class).deleteLastOrderedItem(mWorkspace.orderId())
                .setTag("RemoveLastItem").execAsync();
    }

    public void deleteLastPayment(boolean consolidateItems) {
        SelectableOrderData selectedOrder = mWorkspace.order();
        // A payment is removed only once payment has started on the selected order.
        if (selectedOrder != null && selectedOrder.data().isPaymentStarted()
                && !selectedOrder.data().attribute(16)) {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(PaymentAction.class).removeLastPayment(orderId, consolidateItems)
                    .setTag("DeletePayment").execAsync();
        }
    }

    public void deletePayment(UUID orderId, UUID paymentId, boolean consolidateItems) {
        SelectableOrderData selectedOrder = mWorkspace.order();
        // The guard checks the selected order, while the request uses the given orderId.
        if (selectedOrder != null && !selectedOrder.data().attribute(16)) {
            mActionFactory.get(PaymentAction.class).removePayment(orderId, paymentId, consolidateItems)
                    .setTag("DeletePayment").execAsync();
        }
    }

    public void deleteOrder(String pincode) {
        Session.PermissionValue canDeleteOrder = mWorkspace.session().permission(
                Session.Permission.DELETE_ORDER);
        // NO refuses the delete. ASK_CODE without a pincode asks for one. Anything else sends the
        // request with the pincode as given, which may be null.
        if (canDeleteOrder == Session.PermissionValue.NO) {
            getView().showSnackbarMessage(R.string.msg_permission_no_delete_order);
        } else if (canDeleteOrder == Session.PermissionValue.ASK_CODE
                && pincode == null) {
            getView().showPincodeDialog("DlgManagerDelOrder", null);
        } else {
            mActionFactory.get(OrderAction.class).deleteOrder(mWorkspace.orderId(), pincode)
                    .setTag("DeleteOrder").execAsync();
        }
    }

    public void disablePrintTicket(boolean isDisable) {
        mActionFactory.get(LoginAction.class).disablePrintReport(isDisable)
                .setTag("DisablePrintTicket").setExtra("DisablePrintTicket", isDisable)
                .execAsync();
    }

    //Managers functions

    public void editStock(MenuItem menuItem, int qtty,
                          boolean calculateIsDailyReset, String pincode) {
        boolean loginRequired = false;
        Session.Permission permission = Session.Permission.STOCK_EDIT;
        // YES and any other value proceed directly, NO stops with a message, and ASK_CODE needs a
        // non-blank pincode.
        switch (mWorkspace.session().permission(permission)) {
            case YES:
                break;
            case ASK_CODE:
                loginRequired = StringUtils.isBlank(pincode);
                break;
            case NO:
                getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                return;
            default:
                break;
        }

        if (!loginRequired) {
            mActionFactory.get(MenuAction.class).changeStockItemAmount(
                    menuItem.id(), qtty, calculateIsDailyReset, pincode
            ).setTag("ChangeStockItem").setExtra("Pincode", pincode)
                    .execAsync();
        } else {
            // The extras keep the arguments so the stock change can be repeated after the pincode
            // dialog.
            Bundle extras = new Bundle();
            extras.putSerializable("MenuItem", menuItem);
            extras.putInt("StockValue", qtty);
            extras.putBoolean("CalcIsDailyReset", calculateIsDailyReset);
            getView().showPincodeDialog("DlgManagerEditStock", extras);
        }
    }

    public void printStock(String pincode) {
        Session.Permission permission = Session.Permission.STOCK_PRINT;
        boolean loginRequired = false;
        switch (mWorkspace.session().permission(permission)) {
            case YES:
                break;
            case ASK_CODE:
                // A blank pincode, whether null, empty or whitespace, opens the pincode dialog.
                loginRequired = StringUtils.isBlank(pincode);
                break;
            case NO:
                getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                return;
            default:
                break;
        }
        if (loginRequired) {
            getView().showPincodeDialog("DlgManagerPrintStock", null);
        } else {
            mActionFactory.get(MenuAction.class).printStockData(pincode)
                    .setTag("PrintStock").setExtra("Pincode", pincode).execAsync();
        }
    }

    public void evaluateCode(String code) {
        mActionFactory.get(OrderAction.class).evaluateCode(code).execAsync();
    }

    /**
     * Looks up a table: a number starts a search, a list of found areas is
     * narrowed down (none, one, or a selection dialog) and a chosen area is opened.
     * When the selected order requires it, the order is committed first.
     *
     * @param number    table number to search for
     * @param allItems  found areas
     * @param chosenOne selected area
     */
    public void findTableByNumber(String number, List<AreaItem> allItems, AreaItem chosenOne) {
        // Committing the order takes precedence over everything else. The table number is kept in
        // the extras under TableSelect, together with the FindTable action tag.
        boolean commitFirst = false;
        SelectableOrderData selectedOrder = mWorkspace.order();
        if (selectedOrder != null) {
            if (selectedOrder.data().attribute(65)) {
                commitFirst = true;
            }
        }

        // When committing is not needed, a chosen area wins over a found list, and a found list
        // wins over a number.
        if (commitFirst) {
            Bundle extras = new Bundle();
            extras.putString("SelActionTag", "FindTable");
            extras.putString("TableSelect", number);
            internalCommitOrder(true, extras, false);
        } else if (chosenOne != null) {
            mActionFactory.get(AreaAction.class).getAreaExtraInfo(chosenOne.id(),
                    2, 0)
                    .setTag("TableSelect")
                    .setExtra("SelArea", chosenOne).execAsync();
        } else if (allItems != null) {
            if (allItems.size() == 0) {
                String msg = String.format(getView().getString(R.string.msg_no_table_found), number);
                getView().showMessage(msg);
            } else if (allItems.size() == 1) {
                // A single match is opened directly. The recursion goes only one level deep
                // because chosenOne is set.
                findTableByNumber(null, null, allItems.get(0));
            } else {
                getView().showSelectAreaFromListDialog("DlgSelAreaFromList", allItems,
                        new Bundle());
            }
        } else if (number != null) {
            // The search runs asynchronously; nothing is shown to the user here.
            mActionFactory.get(AreaAction.class).findAreaByNumber(number).execAsync();
        }
    }
}
