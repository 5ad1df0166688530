package nl.miribex.mpos.ui;
import android.os.Bundle;
import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.clientaction.StartOrderClientAction;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.IncomingPopupMessage;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.ServiceLevel;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.winsale.data.ClientInfo;
import com.squareup.otto.Subscribe;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.TargetScreen;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.AreaExtraInfoReceivedEvent;
import nl.miribex.mpos.eventbus.AreaResultListEvent;
import nl.miribex.mpos.eventbus.ClientActionEvent;
import nl.miribex.mpos.eventbus.FindAreaEvent;
import nl.miribex.mpos.eventbus.LongRunningTaskEvent;
import nl.miribex.mpos.ui.common.SelectOrderRxDialog;
import nl.miribex.mpos.ui.main.NavigationController;

/**
 * A key part of the app, this controller handles general workspace details like areas, globally selected order...
 *
 */
public abstract class WorkspacePresenter extends FragmentPresenter {

    /* ******************************************************
     * FIELDS
     * ====================================================== */


    protected final NavigationController mNavController;
    protected final ActionFactory mActionFactory;
    protected final Workspace mWorkspace;

    /**
     * Holds subscriptions to dialog results, such as the select-order dialog, so that they can be
     * disposed together.
     */
    protected final CompositeDisposable composite = new CompositeDisposable();

    /* ******************************************************
     * EVENT BUS
     * ====================================================== */


    private class EventBusHandler {
        /* *************************************************
         * GENERAL WORKFLOW
         * ============================================== */

        /**
         * Check for the most common actions, update workspace if needed and finalize order if required.<br>
         * Other actions are delegated to {@link #onWorkspaceActionDone}.
         *
         * @param ev action event from the Otto event bus.
         */
        @Subscribe
        public void onActionEvent(final ActionEvent ev) {

            // Tags not listed here are ignored. Each case either finishes the action itself or
            // hands it on to onWorkspaceActionDone.
            switch (ev.tag()) {

                // The first four destinations keep the workspace order and receive the extras.
                // Logoff and settings move to the parent area and clear the order. Any other
                // action clears the order and is delegated.
                case "CancelCashAction": {
                    final int actionId = ev.extraInt("SelActionId");
                    switch (actionId) {
                        case R.id.menu_app_customer_accounts:
                        case R.id.menu_app_order_search:
                        case R.id.menu_app_sales_channels:
                        case R.id.menu_app_unexpected_payments:
                            mNavController.execNavDrawerAction(actionId, 1, ev.extras());
                            break;

                        case R.id.menu_app_logoff:
                        case R.id.menu_app_settings:
                            // Move the workspace to the parent area before leaving:
                            mWorkspace.updateBuilder()
                                    .area(new AreaItem.Builder()
                                            .id(mWorkspace.area().parentId())
                                            .parentId(mWorkspace.session().rootAreaId())
                                            .build())
                                    .clearOrder()
                                    .update();
                            // These destinations are opened without the event extras.
                            mNavController.execNavDrawerAction(actionId, 1);
                            break;

                        default:
                            mWorkspace.updateBuilder().clearOrder().update();
                            onWorkspaceActionDone(ev.tag(), ev.extras());
                            break;
                    }
                    break;
                }

                case "DisablePrintTicket": {
                    final boolean isDisablePrintTicket = optBoolean(ev.extras(), "DisablePrintTicket");


                    // Take the variable and store it in the session builder, after this update the checkbox in the UI:
                    mWorkspace.session().updateBuilder().disablePrintTicket(isDisablePrintTicket).update();
                    // The checkbox is refreshed from the session rather than from the local flag,
                    // so it shows the stored value.
                    getView().updateTicketPrintingCheckBox(mWorkspace.session().isDisablePrintTicket());
                    break;
                }

                case "CheckBalance": {
                    @SuppressWarnings("unchecked") final List<CardBalanceMethod> balanceMethods = (List<CardBalanceMethod>) getSerializable(ev.extras(), "BalanceMethods");
                    // A null or empty list shows nothing. A single method skips the selection
                    // dialog and shows its balance at once.
                    if (balanceMethods != null && balanceMethods.size() > 0) {
                        if (balanceMethods.size() == 1) {
                            getView().showCurrentBalanceDialog("DlgCurrentBalance", balanceMethods.get(0), null);

                        } else {
                            getView().showSelectBalanceMethodDialog("DlgBalanceMethod", balanceMethods, null);
                        }
                    }
                    break;
                }

                case "MainPrintableReports": {
                    @SuppressWarnings("unchecked") final List<PrintableReport> reports = (List<PrintableReport>) getSerializable(ev.extras(), "PrintableReports");
                    getView().showSelectReportDialog("DlgSelReport", reports, null);

                    break;
                }

                case "CameraScanCode": {
                    showScanCodeActivity();
                    break;
                }

                case "CancelOrder": {
                    final int actionId = ev.extraInt("SelActionId");
                    switch (actionId) {
                        case R.id.action_system_back:
                            // Mode 2 starts a new order in the same area. Modes 1 and 3 finalize
                            // the current order. Any other mode leaves the order as it is.
                            switch (mWorkspace.mode()) {
                                case 2:
                                    // An area with sub-locations gets -1, otherwise 0. The same
                                    // rule is used wherever a new order is started from an area.
                                    newOrder(mWorkspace.area(), mWorkspace.area().subLocations() > 0 ? -1 : 0, ev.extras());
                                    break;

                                case 1:
                                case 3:
                                    internalFinalizeOrder(ev.tag(), null);
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case R.id.menu_app_goto_area:
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(actionId, 1, ev.extras());
                            break;

                        case R.id.menu_app_logoff:
                        case R.id.menu_app_settings:
                            mNavController.execNavDrawerAction(actionId, 1);
                            break;

                        case R.id.menu_app_stock_editor:
                        case R.id.menu_app_unexpected_payments:
                        case R.id.menu_app_customer_accounts:
                        case R.id.menu_app_sales_channels:
                        case R.id.menu_app_shift_management:
                        case R.id.menu_app_tutorials_link:
                        case R.id.menu_app_order_search:
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(actionId, 1, ev.extras());
                            break;
                        // The order is cleared and the UI refreshed before reopening. Without an
                        // order id in the extras, the reopen starts with no order and no
                        // confirmation.
                        case R.id.menu_app_reopen_order:
                            mWorkspace.updateBuilder().clearOrder().update();
                            getView().updateUI(mWorkspace);
                            if (ev.extras().containsKey("SelOrderId")){
                                UUID orderId = (UUID) getSerializable(ev.extras(), "SelOrderId");
                                boolean showConfirm = getBoolean(ev.extras(), "ShowConfirm");
                                reopenClosedOrder(orderId,showConfirm,null,"");
                            } else {
                                reopenClosedOrder(null, false, null, "");
                            }
                            break;
                    }
                    break;
                }

                case "CloseOrder": {
                    final int mode = mWorkspace.mode();
                    final boolean isMovedFromPOSOrder = mWorkspace.has(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS);

                    // In mode 2, and in mode 3 unless the order came from the POS, closing only
                    // runs the auto-logout handling. The returns below skip the split-after-tender
                    // check further down.
                    if (mode == 2 || (mode == 3 && !isMovedFromPOSOrder)) {

                        // Check auto logout settings:
                        final int autoLogoutSettings = shouldAutoLogout();
                        // 0 logs out at once. 1 starts a delayed logout and then looks up the
                        // area. 2 only looks up the area. Any other value does nothing.
                        switch (autoLogoutSettings) {
                            case 0:
                                mNavController.logout(true, null);
                                return;

                            case 1:
                            case 2:
                                if (autoLogoutSettings == 1) {
                                    mNavController.startDelayedLogout(null);
                                }

                                // The lookup keeps the "CloseOrder" tag, so its FindAreaEvent
                                // refreshes the area's orders count and then finalizes the order.
                                mActionFactory.get(AreaAction.class)
                                        .findArea(mWorkspace.area().id(), mWorkspace.area().parentId()).setTag(ev.tag())
                                        .setExtras(ev.extras()).execAsync();

                                return;

                            default:
                                return;
                        }
                    }

                    final UUID targetOrderId = mWorkspace.targetOrderId();
                    final TargetScreen target = TargetScreen.from(mWorkspace.settings().getString(Settings.Meta.SPLIT_AFTER_TENDER));
                    // The order is finalized unless both of these hold: a target order exists and
                    // the split-after-tender setting points back to the order screen. In that case
                    // the target order is opened in the same area instead.
                    if (targetOrderId == null || target != TargetScreen.ORDER_SCREEN) {
                        internalFinalizeOrder(ev.tag(), null);

                    } else {
                        openOrder(mWorkspace.area(), targetOrderId, false, null);
                    }
                    break;
                }

                case "OpenCashDrawer":
                    // The cash drawer message and the cancel apply only in mode 1. Other modes
                    // ignore this event.
                    if (mWorkspace.mode() == 1) {
                        getView().showMessage(R.string.msg_cash_drawer_open);
                        internalCancelOrder(false, R.id.menu_app_goto_area, null);
                    }
                    break;

                case "SetDescription": {
                    final SelectableOrderData order = mWorkspace.order();
                    // Without a workspace order the description is dropped and no follow-up runs.
                    if (order != null) {
                        final OrderData data = order.data().newBuilder()
                                .description(ev.extras().getString("DescText"))
                                .build();
                        mWorkspace.updateBuilder().orderData(data).update();
                        onWorkspaceActionDone(ev.tag(), ev.extras());
                    }
                    break;
                }

                case "ServiceLevel": {
                    final Bundle extras = ev.extras();
                    final OrderItem item = (OrderItem) getSerializable(extras, "SelOrderItem");
                    @SuppressWarnings("unchecked") final List<ServiceLevel> serviceLevels = (List<ServiceLevel>) getSerializable(extras, "ServiceLevelsData");
                    getView().showServiceLevelDialog("DlgServiceLevel", item, serviceLevels, extras);
                    break;
                }

                case "ChangeStockItem":
                case "PrintStock":
                    onWorkspaceActionDone(ev.tag(), ev.extras());
                    break;

                case "ClientInfo": {
                    final ClientInfo customerInfo = (ClientInfo) getSerializable(ev.extras(), "ClientInfo");
                    getView().showClientInfoDialog("DlgClientInfo", customerInfo);
                    break;
                }


                case "GetPriceLevels": {
                    final String pinCode = getString(ev.extras(), "Pincode");
                    @SuppressWarnings("unchecked") final List priceLevels = (List) getSerializable(ev.extras(), "PriceLevelData");
                    setPriceLevel(priceLevels, null, pinCode);
                    break;
                }

                case "Discount": {
                    // SET DISCOUNT:
                    // Depending on whether an article or article collection has been selected,
                    // inside the payment screen, or from the order...

                    final SelectableOrderData order = mWorkspace.order();
                    // Discounts apply only to an existing workspace order.
                    if (order != null) {
                        final Bundle extras = ev.extras();

                        @SuppressWarnings("unchecked") final List<OrderItemSelection> selection = (List<OrderItemSelection>) getSerializable(extras, "OrderSelection");
                        @SuppressWarnings("unchecked") final ArrayList<Discount> discounts = (ArrayList<Discount>) getSerializable(extras, "DiscountsData");

                        final Discount active = internalGetActualDiscount(order, selection);

                        // If only one discount is available and none is active, then don't popup the list dialog
                        if (discounts.size() == 1 && active == null) {
                            internalSetDiscount(selection, discounts.get(0));

                        } else {
                            // If multiple rows are selected, then only show percent buttons:
                            final boolean showPercentsOnly = selection != null && selection.size() > 1;
                            // Removing through the iterator edits the list in place without a
                            // ConcurrentModificationException. For example, with three rows
                            // selected, [10%, fixed 5.00] becomes [10%].
                            if (showPercentsOnly) {
                                for (Iterator<Discount> iter = discounts.iterator(); iter.hasNext(); ) {
                                    Discount discount = iter.next();
                                    if (!discount.isPercent()) {
                                        iter.remove();
                                    }
                                }
                            }
                            // If there is another active discount, then add an entry
                            // with a DELETE action to the dialog.
                            if (active != null) {
                                // The delete entry is added after the percent filter, so an active
                                // discount can always be removed, even when several rows are
                                // selected. It copies the active discount with no id, a zero value
                                // and the DELETE type.
                                final Discount removeDsc = active.newBuilder()
                                        .id(null)
                                        .value(Money.ZERO, false)
                                        .valueText(getView().getString(R.string.discount_remove_title))
                                        .isEditable(false)
                                        .type(Discount.Type.DELETE)
                                        .build();
                                discounts.add(removeDsc);
                            }

                            // Set the maximum for input
                            final Money maxDiscount = internalGetMaxDiscount(order);
                            // The dialog receives the filtered list, with the delete entry if one
                            // was added, plus the order's maximum discount as the input limit.
                            getView().showDiscountListDialog("DlgSelectDiscount", discounts, maxDiscount, extras);
                        }
                    }
                    break;
                }

                case "SetServiced": {
                    getView().showMessage(R.string.facility_action_service_message);
                    onWorkspaceActionDone(ev.tag(), ev.extras());
                    break;
                }

                case "ReprintOrder": {
                    final int autoLogoutSettings = shouldAutoLogout();

                    // Same auto-logout values as for closing an order. Any other value shows no
                    // message.
                    switch (autoLogoutSettings) {
                        case 0:
                            mNavController.logout(true, null);
                            break;

                        case 1:
                        case 2:
                            if (autoLogoutSettings == 1) {
                                mNavController.startDelayedLogout(null);
                            }
                            getView().showMessage(R.string.msg_order_reprint_ok);
                            break;
                    }
                    break;
                }

                case "DeleteOrder":
                    internalFinalizeOrder(ev.tag(), null);
                    break;

                case "NOTIFY": {
                    final Bundle extras = ev.extras();
                    @SuppressWarnings("unchecked") final List<ServerNotification> serverNotifications = (List<ServerNotification>) getSerializable(extras, "EXTRA_ACTION_NOTIFICATIONS");
                    // Notifications are always stored, but the badge is refreshed only for a
                    // Winsale server.
                    mWorkspace.updateBuilder().serverNotifications(serverNotifications).update();
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        getView().updateMessagesBadge(mWorkspace);
                    }
                    break;
                }
            }
        }

        @Subscribe
        public void onLongRunningTaskEvent(final LongRunningTaskEvent ev) {
            getView().showProgressBar(ev.isTaskStarted());
        }

        @Subscribe
        public void onAreaExtraInfoReceivedEvent(final AreaExtraInfoReceivedEvent ev) {
            switch (ev.getTag()) {
                case "TableSelect": {
                    final AreaItem area = (AreaItem) getSerializable(ev.getExtras(), "SelArea");
                    final OrderSummaryData extraAreaInfo = ev.getAreaExtraInfo();
                    // Zero open orders start a new order. One open order is opened directly,
                    // except in a POS area, which always starts a new order. With several orders,
                    // a non-POS area asks the user to pick one.
                    switch (extraAreaInfo.size()) {
                        case 0:
                            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW, false).update();
                            newOrder(area, area.subLocations() > 0 ? -1 : 0, ev.getExtras());
                            break;

                        case 1:
                            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW, false).update();

                            if (area.hasType(AreaItem.Type.POS)) {
                                // auto create a new POS order:
                                newOrder(area, area.subLocations() > 0 ? -1 : 0, ev.getExtras());

                            } else {
                                // Else automatically open the order:
                                final UUID orderId = extraAreaInfo.item(0).id();
                                openOrder(area, orderId, false, null);
                            }
                            break;

                        default:
                            if (area.hasType(AreaItem.Type.POS)) {
                                newOrder(area, area.subLocations() > 0 ? -1 : 0, ev.getExtras());
                                break;
                            }
                            // Show the select order dialog:
                            final SelectOrderRxDialog.DialogOptions options =new SelectOrderRxDialog.DialogOptions().setArea(area);
                            // The open-orders-view flag is cleared only once an order is picked.
                            // If the dialog yields no order, the flag is left as it was.
                            MaybeConsumers.subscribeAutoDispose(getView().showSelectOrderDialog(options), composite, (selectOrderResult) -> {
                                mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.USE_OPEN_ORDERS_VIEW, false).update();
                                openOrder(area, selectOrderResult.selectedOrderId, false, null);
                            });

                            break;
                    }
                    break;
                }
            }
        }

        @Subscribe
        public void onAreaResultListEvent(final AreaResultListEvent ev) {
            findTableByNumber(ev.getNumber(), ev.getAreas(), null);
        }

        @Subscribe
        public void onIncomingPopupMessage(final IncomingPopupMessage message) {
            // Only popup types 1 and 2 are shown. Others are ignored.
            switch (message.type) {
                case 1:
                case 2:
                    getView().showSnackbarMessage(message.text);
                    break;
            }
        }

        @Subscribe
        public void onClientActionEvent(final ClientActionEvent ev){
            // Start-order actions are never queued. The queue is still advanced even when no
            // action was added.
            for(ClientAction action:ev.getActions()){
                if (!(action instanceof StartOrderClientAction)) {
                    mWorkspace.addClientAction(action);
                }
            }
            handleNextClientAction();

        }

        /**
         * We use the found area to:
         * <ul>
         * <li>CLOSE_ORDER: call {@link #internalFinalizeOrder}</li>
         * <li>COMMIT_BEFORE_PAY: call {@link #confirmPaymentContinuation}</li>
         * <li>COMMIT_AND_PARK: start a new order</li>
         * <li>REOPEN_ORDER: load the reopened order into the workspace</li>
         * </ul>
         *
         * @param ev Event to be processed
         */
        @Subscribe
        public void onFindAreaEvent(FindAreaEvent ev) {
            // Maps the lookup tag to a case below. Unknown tags map to -1 and are ignored.
            final int modeFromTag;
            switch (ev.getTag()) {
                case "CloseOrder":
                    modeFromTag = 0;
                    break;
                case "CommitBeforePay":
                    modeFromTag = 1;
                    break;
                case "CommitPark":
                    modeFromTag = 2;
                    break;
                case "ReopenOrder":
                    modeFromTag = 3;
                    break;
                default:
                    modeFromTag = -1;
            }

            switch (modeFromTag) {
                case 0: {
                    final AreaItem area = ev.getArea();

                    // Modify workspace Area, we'll need it in further actions like onWorkspaceActionDone(),
                    // openOrder etc.
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder().ordersCount(area.ordersCount()).build())
                            .update();

                    internalFinalizeOrder(ev.getTag(), null);
                    break;
                }

                case 1: {
                    final AreaItem area = ev.getArea();

                    // Modify workspace Area, we'll need it in further actions like onWorkspaceActionDone(),
                    // openOrder etc.
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder().ordersCount(area.ordersCount()).build())
                            .update();

                    final Bundle extras = ev.getExtras();
                    final AreaItem selArea = (AreaItem) getSerializable(extras, "SelArea");
                    final UUID selOrderId = (UUID) getSerializable(extras, "SelOrderId");
                    final Money inputAmount = getMoney(extras, "InputToPay");
                    final Money expectedAmount = getMoney(extras, "AmountToPay");
                    final PaymentMethod method = (PaymentMethod) getSerializable(extras, "PaymentMethod");
                    final boolean autoCommit = getBoolean(extras, "AutoCommit");
                    final boolean showConfirm = getBoolean(extras, "ShowConfirm");
                    final boolean showConsolidated = getBoolean(extras, "ShowConsolidated");
                    final String relationId = (String) getSerializable(extras, "RelationId");
                    final Money tipAmount = getMoney(extras, "TIP");
                    final boolean processProvisionally = getBoolean(extras, "PROVISIONAL");
                    final boolean amountChanged = getBoolean(extras, "AmountDidChange");
                    // The old amount is read only when the amount changed. Otherwise it is passed
                    // as null.
                    final Money oldAmountToPay = amountChanged ? getMoney(extras, "OldAmountToPay") : null;

                    confirmPaymentContinuation(selArea, selOrderId, inputAmount, expectedAmount, method,
                            autoCommit, showConfirm, showConsolidated, relationId, tipAmount, processProvisionally,
                            amountChanged, oldAmountToPay);
                    break;
                }

                case 2: {
                    final AreaItem area = ev.getArea();

                    // Modify workspace area:
                    mWorkspace.updateBuilder()
                            .area(mWorkspace.area().newBuilder().ordersCount(area.ordersCount()).build())
                            .update();

                    // The new order always gets 0 here, whatever the area's sub-locations.
                    newOrder(mWorkspace.area(), 0, ev.getExtras());
                    break;
                }

                case 3:
                    // Unlike the other cases, the whole workspace area is replaced by the found
                    // area. If no area was found, nothing happens.
                    if (ev.getArea() != null) {
                        final OrderData orderData = (OrderData) getSerializable(ev.getExtras(), "OrderData");

                        // Modify workspace Area, we'll need it in further actions like onWorkspaceActionDone(),
                        // openOrder etc.
                        mWorkspace.updateBuilder()
                                .area(ev.getArea())
                                .clearOrder()
                                .orderId(orderData.id())
                                .orderData(orderData)
                                .update();
                        // clearOrder comes before orderId and orderData in the update above, so
                        // nothing from the previous order is kept alongside the reopened one.
                        onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    }
            }
        }

    }
}
