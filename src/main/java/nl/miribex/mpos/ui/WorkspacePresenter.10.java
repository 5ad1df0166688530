package nl.miribex.mpos.ui;
import android.os.Bundle;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderDataHolder;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PaymentMethod;
import com.squareup.otto.Subscribe;

import info.javaperformance.money.Money;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.OrderDataUpdatedEvent;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Business logic of order management
 * The main Workspace view is to process and store order data.
 */
public abstract class WorkspacePresenter extends FragmentPresenter {
    /**
     * Main data storage
     */
    protected final Workspace mWorkspace;

    /**
     * Navigation to any other screen
     */
    protected final NavigationController mNavController;

    /**
     * Used to create action classes
     */
    protected final ActionFactory mActionFactory;


    private boolean paymentStarted;

    /**
     * Receives the results of order actions and applies them to the workspace, keyed by action tag.
     */
    @SuppressWarnings("unused")
    private class EventBusHandler {
        @Subscribe
        public void onOrderDataUpdatedEvent(OrderDataUpdatedEvent ev) {
            String tag = ev.getTag();

            // A null tag throws NullPointerException in a String switch. Tags not listed here fall
            // through to the default branch.
            switch (tag) {
                case "CommitOrder":
                    Bundle bundle = ev.getExtras();
                    // A commit with no follow-up tag just finalizes the order. Only commits
                    // carrying SelActionTag go on to the follow-up actions below.
                    if (bundle == null || !bundle.containsKey("SelActionTag")) {
                        internalFinalizeOrder(ev.getTag(), null);
                        break;
                    }

                    String selActionTag = getString(bundle, "SelActionTag");
                    switch (selActionTag) {
                        // The commit was needed before the move. The committed data and the item
                        // selection from the bundle are shown first, and then the move is started.
                        // Pincode is passed as null when the bundle has none.
                        case "CommitBeforeMove":
                            @SuppressWarnings("unchecked")
                            List<OrderItemSelection> selection = (List<OrderItemSelection>) getSerializable(bundle, "OrderSelection");
                            mWorkspace.updateBuilder().
                                    orderData(ev.getOrderData(), selection).
                                    update();
                            getView().updateUI(mWorkspace);

                            AreaItem sourceArea = (AreaItem) getSerializable(bundle, "SelArea");
                            UUID orderId = (UUID) getSerializable(bundle, "SelOrderId");
                            AreaItem targetArea = (AreaItem) getSerializable(bundle, "TargetArea");
                            String pincode = bundle.containsKey("Pincode") ? getString(bundle, "Pincode") : null;
                            moveOrder(sourceArea, orderId, targetArea, 0, pincode);
                            break;
                        case "FindTable":
                            // The committed order is cleared before leaving, so the workspace does
                            // not keep it once the other screen is shown.
                            mWorkspace.updateBuilder().clearOrder().update();
                            String tableToFind = getString(bundle, "TableSelect");
                            findTableByNumber(tableToFind, null, null);
                            break;
                        case "GoToStock":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_stock_editor, 1);
                            break;
                        case "GoToOrderFilters":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_order_search, 1, bundle);
                            break;
                        case "GoToUnexpectedPayments":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_unexpected_payments, 1, bundle);
                            break;
                        case "GoToCustomerAccounts":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_customer_accounts, 1, bundle);
                            break;
                        case "GoToSalesChannels":
                            mWorkspace.updateBuilder().clearOrder().update();
                            mNavController.execNavDrawerAction(R.id.menu_app_sales_channels, 1, bundle);
                            break;
                        // Any other follow-up keeps the committed data and reports the follow-up
                        // tag itself, not CommitOrder.
                        default:
                            mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                            onWorkspaceActionDone(selActionTag, bundle);
                            break;
                    }
                    break;
                case "SendClientAction":
                    defaultOrderDataUpdate(ev);
                    handleNextClientAction();
                    break;
                case "RequeryPayment":
                    boolean autocomplete = ev.getExtras().getBoolean("AutoCommit");
                    OrderData orderData = ev.getOrderData();
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    // Closing the order replaces the UI refresh and the next client action; these
                    // only run when the payment stays open.
                    if (autocomplete && orderData.isPaymentCanBeClosed()) {
                        closeOrder(false);
                    } else {
                        getView().updateUI(mWorkspace);
                        onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                        handleNextClientAction();
                    }
                    break;
                case "PayOrder": {
                    // Cleared first, so any PayOrder result resets the flag, whichever branch
                    // follows.
                    paymentStarted = false;
                    bundle = ev.getExtras();

                    PaymentMethod paymentMethod = (PaymentMethod) getSerializable(bundle, "PaymentMethod");
                    autocomplete = bundle.getBoolean("AutoCommit");
                    orderData = ev.getOrderData();

                    // For online EFT and room payments the returned order data is not written into
                    // the workspace. Only an auto-commit of a closable payment is acted on;
                    // otherwise this event changes nothing.
                    if (paymentMethod.isOnlineEFT() || paymentMethod.hasType(PaymentMethod.Type.ROOM)) {
                        if (autocomplete && orderData.isPaymentCanBeClosed()) {
                            commitPayment();
                        }
                    } else {
                        mWorkspace.updateBuilder().orderData(orderData).update();
                        if (autocomplete && orderData.isPaymentCanBeClosed()) {
                            commitPayment();
                        } else {
                            onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                            getView().scrollOrderListToBottom();
                        }
                    }
                    break;
                }
                case "CommitPayment":
                    closeOrder(false);
                    break;
                case "CommitPark":
                    // The current area is looked up again, and the result arrives under the same
                    // CommitPark tag with the original extras.
                    mActionFactory.get(AreaAction.class).findArea(mWorkspace.area().id(), mWorkspace.area().parentId()).
                            setTag("CommitPark").
                            setExtras(ev.getExtras()).execAsync();
                    break;
                case "OrderMenuItem":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    getView().updateUI(mWorkspace);
                    getView().scrollOrderListToBottom();
                    break;
                case "MoveOrder": {
                    AreaItem to = (AreaItem) getSerializable(ev.getExtras(), "TargetArea");
                    // When the target already holds orders the merge must be confirmed. The extras
                    // get the order data and this tag, so the DlgConfirmMerge answer can resume
                    // the same move.
                    if (to.ordersCount() > 0) {
                        bundle = ev.getExtras();
                        bundle.putSerializable("OrderData", ev.getOrderData());
                        bundle.putString("SelActionTag", ev.getTag());
                        getView().showConfirmYesNoDialog("DlgConfirmMerge", R.string.common_confirm_title,
                                R.string.msg_confirm_merge_orders, bundle);
                    } else {
                        finalizeMoveOrder(ev.getTag(), ev.getOrderData(), ev.getExtras());
                    }
                    break;
                }
                case "PartialMoveOrder": {
                    bundle = ev.getExtras();
                    AreaItem to = (AreaItem) getSerializable(bundle, "TargetArea");
                    if (to.ordersCount() > 0) {
                        bundle.putSerializable("OrderData", ev.getOrderData());
                        bundle.putString("SelActionTag", ev.getTag());
                        getView().showConfirmYesNoDialog("DlgConfirmMerge", R.string.common_confirm_title,
                                R.string.msg_confirm_merge_orders, bundle);
                    } else {
                        finalizeMoveOrder(ev.getTag(), ev.getOrderData(), ev.getExtras());
                    }
                    break;
                }
                case "NewOrder": {
                    orderData = ev.getOrderData();
                    // The area is rebuilt so its occupied sub-locations equal the persons on the
                    // new order.
                    AreaItem stub = ((AreaItem) getSerializable(ev.getExtras(), "SelArea"));
                    AreaItem updatedArea = stub.newBuilder().
                            occupiedSubLocations(orderData.numberOfPersons()).
                            build();
                    // When a closed order is on show it is cleared in its own update before the
                    // new order is set.
                    if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                        mWorkspace.updateBuilder().clearOrder().update();
                    }
                    mWorkspace.updateBuilder().
                            area(updatedArea).
                            orderId(orderData != null ? orderData.id() : null).
                            orderData(orderData).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                }
                case "OpenOrder": {
                    bundle = ev.getExtras();
                    AreaItem updatedArea = (AreaItem) getSerializable(bundle, "SelArea");
                    orderData = ev.getOrderData();
                    // clearOrder is called before orderId and orderData, so the previous order's
                    // state is dropped and the newly opened order is what remains.
                    mWorkspace.updateBuilder().
                            area(updatedArea).
                            clearOrder().
                            orderId(orderData != null ? orderData.id() : null).
                            orderData(orderData).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                }
                case "OpenOrderToPrint":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    // Reported as a plain open order with no extras before printing starts.
                    onWorkspaceActionDone("OpenOrder", null);
                    boolean choosePrinter = getBoolean(ev.getExtras(), "ChoosePrinter");
                    printWorkspaceOrder(mWorkspace.orderId(), choosePrinter);
                    break;
                case "OpenOrderToPay":
                    bundle = ev.getExtras();
                    mWorkspace.updateBuilder().clearOrder()
                            .area((AreaItem) getSerializable(bundle, "SelArea"))
                            .orderId(ev.getOrderData().id())
                            .orderData(ev.getOrderData())
                            .set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, true)
                            .update();
                    onWorkspaceActionDone("OpenOrderToPay", null);
                    getView().scrollOrderListToBottom();
                    break;
                case "OpenOrderToShow": {
                    bundle = ev.getExtras();
                    mWorkspace.updateBuilder().clearOrder()
                            .area((AreaItem) getSerializable(bundle, "SelArea"))
                            .orderId(ev.getOrderData().id())
                            .orderData(ev.getOrderData())
                            .set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, true)
                            .update();
                    mNavController.goToReceiptScreen(mWorkspace, getReturnScreen());
                    break;
                }
                case "InitPayment":
                    // Only an OrderDataHolder carries payment methods. Any other order data is
                    // ignored, and the UI is not refreshed.
                    if (ev.getOrderData() instanceof OrderDataHolder) {
                        OrderDataHolder obj = (OrderDataHolder) ev.getOrderData();
                        mWorkspace.updateBuilder().orderData(obj).paymentMethods(obj.paymentMethods).update();
                        getView().updateUI(mWorkspace);
                    }
                    break;
                case "CashAction":
                    // Commits the current order and re-tags the result, so the commit is handled
                    // by the CashActionCommit case.
                    mActionFactory.get(OrderAction.class).commitOrder(mWorkspace.orderId(), true, false, true).
                            setTag("CashActionCommit").
                            execAsync();
                    break;
                case "CashActionCommit":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    getView().updateUI(mWorkspace);
                    // Reported as CashAction, not as the commit tag, so the caller sees the action
                    // it started.
                    onWorkspaceActionDone("CashAction", ev.getExtras());
                    break;
                case "CommitOpenPrint":
                    // Reopens the order for printing. The result is handled by the
                    // OpenOrderToPrint case, which reads ChoosePrinter from these extras.
                    mActionFactory.get(OrderAction.class).openOrder(mWorkspace.area().id(), mWorkspace.orderId(), false).
                            setTag("OpenOrderToPrint").
                            setExtras(ev.getExtras()).execAsync();
                    break;
                case "CancelPayment":
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    // The cancel was done on the way to another action, named by SelActionId,
                    // which is resumed here. Order search and unexpected payments also need the
                    // extras forwarded.
                    int actionId = ev.getExtraInt("SelActionId");
                    switch (actionId) {
                        case R.id.menu_app_customer_accounts:
                        case R.id.menu_app_goto_area:
                        case R.id.menu_app_logoff:
                        case R.id.menu_app_sales_channels:
                        case R.id.menu_app_settings:
                            mNavController.execNavDrawerAction(actionId, 1);
                            break;
                        case R.id.menu_app_order_search:
                        case R.id.menu_app_unexpected_payments:
                            mNavController.execNavDrawerAction(actionId, 1, ev.getExtras());
                            break;
                        case R.id.menu_app_reopen_order:
                            internalCancelPayments(false, actionId, null);
                            break;
                        case R.id.action_system_back:
                            goBack();
                            break;
                        default:
                            onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                            break;
                    }
                    break;
                case "CommitBeforePay":
                    orderData = ev.getOrderData();
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);

                    bundle = ev.getExtras();
                    Money paymentAmount = getMoney(bundle, "InputToPay");
                    Money oldAmountToPay = getMoney(bundle, "AmountToPay");
                    boolean amountDidChange = false;
                    Money splitAmount;
                    // An InputToPay of zero means "pay whatever is left", so the split amount is
                    // recomputed from the freshly committed order. If that differs from the
                    // AmountToPay the caller saw, both values go back into the bundle. For
                    // example, 20.00 shown and 22.50 now payable stores 22.50 as AmountToPay and
                    // 20.00 as OldAmountToPay. ObjectUtils.compare ranks null below any value, so
                    // a null InputToPay takes the else branch.
                    if (ObjectUtils.compare(paymentAmount, Money.ZERO) == 0) {
                        splitAmount = orderData.amountPayable();
                        if (ObjectUtils.compare(splitAmount, oldAmountToPay) != 0) {
                            amountDidChange = true;
                            bundle.putString("AmountToPay", splitAmount.toString());
                            bundle.putString("OldAmountToPay", oldAmountToPay.toString());
                        }
                    } else {
                        splitAmount = oldAmountToPay;
                    }
                    bundle.putBoolean("AmountDidChange", amountDidChange);
                    // Modes 2 and 3 look the area up again and come back under the same
                    // CommitBeforePay tag with the updated bundle. Mode 1 continues the payment
                    // straight away. Any other mode does nothing here.
                    switch (mWorkspace.mode()) {
                        case 2:
                        case 3:
                            mActionFactory.get(AreaAction.class).
                                    findArea(mWorkspace.area().id(), mWorkspace.area().parentId()).
                                    setTag("CommitBeforePay").
                                    setExtras(bundle).
                                    execAsync();
                            break;
                        case 1:
                            AreaItem searchArea = (AreaItem) getSerializable(bundle, "SelArea");
                            UUID searchOrderId = (UUID) getSerializable(bundle, "SelOrderId");
                            PaymentMethod paymentMethod = (PaymentMethod) getSerializable(bundle, "PaymentMethod");
                            boolean autoComplete = getBoolean(bundle, "AutoCommit");
                            boolean showConfirm = getBoolean(bundle, "ShowConfirm");
                            boolean showConsolidated = getBoolean(bundle, "ShowConsolidated");
                            String relationId = (String) getSerializable(bundle, "RelationId");
                            Money tip = getMoney(bundle, "TIP");
                            boolean isProvisionalTips = getBoolean(bundle, "PROVISIONAL");

                            confirmPaymentContinuation(
                                    searchArea,
                                    searchOrderId,
                                    paymentAmount,
                                    splitAmount,
                                    paymentMethod,
                                    autoComplete, showConfirm, showConsolidated,
                                    relationId,
                                    tip,
                                    isProvisionalTips,
                                    amountDidChange,
                                    oldAmountToPay);
                            break;
                    }
                    break;
                case "CommitBeforeSplit":
                    AreaItem area = mWorkspace.area();
                    UUID visibleOrder = mWorkspace.orderId();
                    // Source and target area are the same, so the selected items move into another
                    // order in the current area. The result is handled by the SplitOrder case.
                    int numberOfPerson = getInt(ev.getExtras(), "NumberOfPerson");
                    List<OrderItemSelection> selection = mWorkspace.order().selection();
                    mActionFactory.get(OrderAction.class).
                            moveOrder(area.id(), visibleOrder, area.id(), numberOfPerson, selection, true, null).
                            setTag("SplitOrder").
                            setExtras(ev.getExtras()).
                            execAsync();
                    break;
                case "CommitBeforeReopen":
                    // We just needed to commit, now reopen.
                    reopenClosedOrder(null, false, null, "");
                    break;
                // These tags are listed with no action so they do not fall into the default
                // branch, which would overwrite the workspace order data.
                case "CommitInEFT":
                    break;
                case "PreviewOrder":
                    break;
                case "PreviewClosedOrder":
                    break;
                case "ReopenOrder":
                    // The area is found from the session root using the order's own area id. The
                    // order data travels as an extra and returns under ReopenOrder.
                    mActionFactory.get(AreaAction.class).
                            findArea(ev.getOrderData().areaId(), mWorkspace.session().rootAreaId()).
                            setTag("ReopenOrder").
                            setExtra("OrderData", ev.getOrderData()).
                            execAsync();
                    break;
                case "SplitToPay":
                    orderData = ev.getOrderData();
                    // The split-off order becomes the target and any extra selection is dropped,
                    // so paying starts on the new order alone.
                    mWorkspace.updateBuilder().
                            orderId(orderData.id()).
                            orderData(orderData).
                            targetOrder(orderData.splitOrderId()).
                            extraOrderSelection(null).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                case "SplitOrder":
                    orderData = ev.getOrderData();
                    mWorkspace.updateBuilder().
                            orderId(orderData.id()).
                            orderData(orderData).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                case "RequestOrderSel": {
                    orderData = ev.getOrderData();
                    // A null result clears the extra selection instead of wrapping null.
                    if (orderData != null) {
                        mWorkspace.updateBuilder().
                                extraOrderSelection(new SelectableOrderData(orderData)).
                                update();
                    } else {
                        mWorkspace.updateBuilder().
                                extraOrderSelection(null).
                                update();
                    }
                    getView().updateUI(mWorkspace);
                    break;
                }
                case "SetRelation": {
                    mWorkspace.updateBuilder().orderData(ev.getOrderData()).update();
                    getView().updateUI(mWorkspace);
                    bundle = ev.getExtras();
                    AreaItem selArea = (AreaItem) getSerializable(bundle, "SelArea");
                    UUID selOrderId = (UUID) getSerializable(bundle, "SelOrderId");
                    Money inputToPay = getMoney(bundle, "InputToPay");
                    Money amountToPay = null;
                    // Same rule as CommitBeforePay: an input of zero pays the whole payable amount
                    // of the committed order.
                    if (inputToPay.compareTo(Money.ZERO) == 0) {
                        amountToPay = mWorkspace.order().data().amountPayable();
                    } else {
                        amountToPay = getMoney(bundle, "AmountToPay");
                    }
                    PaymentMethod paymentMethod = (PaymentMethod) getSerializable(bundle, "PaymentMethod");
                    String relationString = getString(bundle, "RelationString");
                    Money tips = getMoney(bundle, "TIP");
                    boolean provisional = getBoolean(bundle, "PROVISIONAL");

                    internalPaySelectedOrder(selArea, selOrderId, inputToPay, amountToPay, paymentMethod, true, false, false, relationString, tips, provisional);
                    break;
                }
                case "MergeOrder":
                    AreaItem targetArea = (AreaItem) getSerializable(ev.getExtras(), "TargetArea");
                    // After a merge the workspace moves to the target area holding the merged
                    // order.
                    mWorkspace.updateBuilder().
                            area(targetArea).
                            orderData(ev.getOrderData()).
                            update();
                    onWorkspaceActionDone(ev.getTag(), ev.getExtras());
                    break;
                case "ChangeOrderItem":
                    defaultOrderDataUpdate(ev);
                    break;
                case "RemoveServiceLevels": {
                    mView.showSnackbarMessage(R.string.msg_service_levels_removed);
                    defaultOrderDataUpdate(ev);
                    break;
                }
                case "SetPagerNumber":
                    defaultOrderDataUpdate(ev);
                    // Read after the update so the message reflects the new pager number; zero or
                    // less means it was removed.
                    int pagerNumber = mWorkspace.order().data().takeAwayId();
                    if (pagerNumber > 0) {
                        getView().showSnackbarMessage(R.string.msg_pager_number_changed, (Integer) pagerNumber);
                    } else {
                        getView().showSnackbarMessage(R.string.msg_pager_number_removed);
                    }

                    break;
                // Unrecognised tags only refresh the workspace order data.
                default:
                    defaultOrderDataUpdate(ev);
                    break;
            }
        }
    }

}
