/*
 * Drives the pay-split screen. On resume it checks the workspace and loads whichever part of the
 * order data is missing. It routes keypad, menu and payment-method taps to input editing or order
 * operations, and when a workspace action completes it picks the next screen. State is read from
 * and written to mWorkspace, which the base class holds. The view is mView cast to PaySplitView.
 */
package nl.miribex.mpos.ui.paysplit;

import android.os.Bundle;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.clientaction.StartPaymentClientAction;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;

@Singleton
public class PaySplitPresenter extends WorkspacePresenter implements OnActionClickListener {

    @Inject
    public PaySplitPresenter(
            PaySplitView view,
            NavigationController nc,
            ActionFactory actionFactory,
            ServicesFactory servicesFactory,
            Bus bus,
            Workspace workspace
    ) {
        super(view, nc, actionFactory, servicesFactory, bus, workspace);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An area id and an order id are both required. If either is null, a warning is shown and
        // the user is sent back to the root screen.
        if (mWorkspace.area().id()==null || mWorkspace.orderId()==null) {
            getView().showMessage(R.string.msg_warning_no_order_data);
            mNavController.goToRootScreen();
        } else {
            // Order data
            SelectableOrderData order = mWorkspace.order();
            // Any extra selection is cleared on every resume, so partial-payment selections never
            // survive leaving the screen.
            if (mWorkspace.extraOrderSelection() != null) {
                mWorkspace.extraOrderSelection().deselect();
            }
            // The checks run in order and at most one runs per resume: no order loaded opens it;
            // the consolidated flag is cleared and the data is requeried; missing payment methods
            // are fetched; otherwise the UI is only refreshed.
            if (order == null) {
                openOrder(mWorkspace.area(), mWorkspace.orderId(), false, null);
            } else if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED)) {
                mWorkspace.updateBuilder()
                        .set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, false)
                        .update();
                requeryOrderDataFlow();
            } else if (mWorkspace.paymentMethods() == null) {
                requestPaymentMethods(mWorkspace.orderId());
            } else {
                getView().updateUI(mWorkspace);
            }
        }
    }

    @Override
    public PaySplitView getView() {
        return (PaySplitView) mView;
    }

    @Override
    public boolean onActionClick(int id, int index, int clickType, Object data) {
        // Only short and long taps are handled here; any other click type, and any tap not
        // consumed below, falls through to the base class.
        if (clickType == OnActionClickListener.SHORT_TAP) {
            switch (id) {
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
                    // For digit keys, data must carry the key's label as a String; anything else
                    // fails the cast.
                    getView().getNumberInputHelper().addDigit((String) data);
                    return true;
                case R.id.calc_key_dot:
                    getView().getNumberInputHelper().addDecimalSeparator();
                    return true;
                case R.id.calc_key_sign:
                    getView().getNumberInputHelper().addDigit((String) data);
                    return true;
                case R.id.calc_key_clear:
                    getView().getNumberInputHelper().clear();
                    return true;
                case R.id.calc_key_undo:
                    // Undo needs a loaded order. Once a payment has started it deletes the last
                    // payment instead of leaving the screen.
                    if (mWorkspace.order().data().isPaymentStarted()) {
                        deleteLastPayment(false);
                    } else {
                        goBack();
                    }
                    return true;
                case R.id.action_remove:
                    handleOrderItemInlineMenuAction(id, data);
                    getView().removeOrderItemInlineMenu();
                    return true;
                case R.id.action_order_info:
                    getView().showOrderInfoPopupWindow(UiUtils.formatTitle(mWorkspace));
                    return true;
                case R.id.action_order_item_zone1:
                    handleOrderItemTouchZoneShortAction(id, index, data);
                    return true;
                case R.id.action_print_order:
                    // Printing is refused while any item is selected. The long-tap branch below
                    // passes true where this one passes false.
                    if (mWorkspace.order().isAnySelected()) {
                        getView().showMessage(R.string.msg_warning_please_deselect);
                    } else {
                        printWorkspaceOrder(mWorkspace.orderId(), false);
                    }
                    return true;
                case R.id.action_paysplit_split:
                    splitOrder(mWorkspace.area(), mWorkspace.orderId(), 0, null);
                    return true;
                case R.id.action_paysplit_merge:
                    if (mWorkspace.order().isAnySelected()) {
                        getView().showMessage(R.string.msg_warning_please_deselect);
                    } else {
                        mergeOrders(mWorkspace.area(), null);
                    }
                    return true;
                case R.id.action_paysplit_move:
                    moveOrder(mWorkspace.area(), mWorkspace.orderId(), null, 0, null);
                    return true;
            }
            // Taps with an id not matched above reach this point. A PaymentMethod as data means a
            // payment button was pressed, and it needs an extra order selection to proceed.
            if (data instanceof PaymentMethod) {
                if (mWorkspace.extraOrderSelection() == null) {
                    mView.showMessage(R.string.tender_partial_payment_no_selection);
                    return true;
                }
                PaymentMethod method = (PaymentMethod) data;
                Money inputValue = getView().getInputValue();
                Money amountPayable = mWorkspace.extraOrderSelection() != null ?
                        mWorkspace.extraOrderSelection().data().amountPayable() :
                        mWorkspace.order().data().amountPayable();
                // An input that is non-zero and below the payable amount starts a partial payment.
                // Example: input 5 against payable 20 asks for confirmation, while input 0 or 25
                // goes straight to payOrder with that value.
                if ((!ObjectUtils.equals(inputValue, Money.ZERO)) &&
                        (ObjectUtils.compare(inputValue, amountPayable) < 0)) {
                    partialPaymentFlow(method, inputValue);
                } else {
                    payOrder(mWorkspace.area(), mWorkspace.orderId(), inputValue, method, true, false, false);
                }
                return true;
            }
        } else if (clickType == OnActionClickListener.LONG_TAP) {
            switch (id) {
                case R.id.action_print_order:
                    if (mWorkspace.order().isAnySelected()) {
                        getView().showMessage(R.string.msg_warning_please_deselect);
                    } else {
                        printWorkspaceOrder(mWorkspace.orderId(), true);
                    }
                    return true;
            }
        }
        return super.onActionClick(id, index, clickType, data);
    }

    @Override
    public void goBack() {
        // With the flag set, the app goes straight to the menu with a copy of the workspace whose
        // flag is cleared, so the flag does not carry over.
        if (mWorkspace.has(Workspace.WorkspaceFlag.NO_CONFIRM_BACK_TO_MENU)) {
            Workspace targetWorkspace = mWorkspace.newBuilder()
                    .set(Workspace.WorkspaceFlag.NO_CONFIRM_BACK_TO_MENU, false)
                    .build();
            mNavController.goToMenuScreen(targetWorkspace);
        } else {
            super.goBack();
        }
    }

    @Override
    protected String getReturnScreen() {
        return "pay_split";
    }

    @Override
    public void onWorkspaceActionDone(String actionName, Bundle params) {
        switch (actionName) {
            case "RequeryPayment": {
                // The order is only reopened for payment when the amount to pay is below the
                // payable amount. Example: 10 against 30 reopens it; 30 against 30 does nothing.
                Money amountToPay = getMoney(params, "AmountToPay");
                Money toPay = getMoney(params, "AmountPayable");
                if (ObjectUtils.compare(amountToPay, toPay) < 0) {
                    openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                }
                break;
            }
            case "OpenOrderToPay": {
                mNavController.goToPaymentScreen(mWorkspace);
                break;
            }
            case "OrderSelChanged": {
                requestOrderSelection(mWorkspace.orderId(), mWorkspace.order().selection());
                break;
            }
            case "PayOrder":
            case "ReopenOrder": {
                // Payment methods are fetched first when missing; otherwise this applies the same
                // amount comparison as RequeryPayment, and when nothing is left to pay it
                // refreshes the view instead.
                if (mWorkspace.paymentMethods() == null) {
                    requestPaymentMethods(mWorkspace.orderId());
                } else {
                    Money amountToPay = getMoney(params, "AmountToPay");
                    Money toPay = getMoney(params, "AmountPayable");
                    if (ObjectUtils.compare(amountToPay, toPay) < 0) {
                        openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                    } else {
                        getView().updateUI(mWorkspace);
                    }
                }
                break;
            }
            case "CloseOrder": {
                // Only modes 3, 2 and 1 navigate; any other mode leaves the screen as it is. In
                // mode 3 the area-screen setting takes precedence over the SHOW_CLOSED_ORDER flag.
                switch (mWorkspace.mode()) {
                    case 3: {
                        if (mWorkspace.settings().getBoolean(Settings.Meta.PAYMENT_GOTO_AREA_SCREEN))
                            mNavController.goToAreaScreen(mWorkspace);
                        else if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER))
                            mNavController.goToMenuScreen(mWorkspace);
                        else
                            newOrder(mWorkspace.area(), 0, params);
                        break;
                    }
                    case 2: {
                        if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER))
                            mNavController.goToMenuScreen(mWorkspace);
                        else
                            newOrder(mWorkspace.area(), 0, params);
                        break;
                    }
                    case 1: {
                        mNavController.goToAreaScreen(mWorkspace);
                        break;
                    }
                }
                break;
            }
            case "CommitOrder":
            case "GoBack":
            case "CancelOrder": {
                mNavController.goToAreaScreen(mWorkspace);
                break;
            }
            case "MoveOrder": {
                mNavController.goToAreaScreen(mWorkspace);
                break;
            }
            case "NewOrder":
            case "OpenOrder": {
                mNavController.goToMenuScreen(mWorkspace);
                break;
            }
            case "PartialMoveOrder":
            case "MergeOrder":
            case "SplitOrder": {
                // The extra selection is dropped before moving on, since it referred to the order
                // as it was before the split, merge or move.
                mWorkspace.updateBuilder()
                        .extraOrderSelection(null)
                        .update();
                mNavController.goToMenuScreen(mWorkspace);
                break;
            }
            case "SplitToPay": {
                // The area comes from the action's params rather than the workspace, while the
                // order id is still the workspace's current one.
                AreaItem area = (AreaItem) getSerializable(params, "SelArea");
                UUID orderId = mWorkspace.orderId();
                Money value = getMoney(params, "InputToPay");
                PaymentMethod method = (PaymentMethod) getSerializable(params, "PaymentMethod");
                payOrder(area, orderId, value, method, true, false, false);
                break;
            }
        }
    }

    /**
     * Returns true for any OrderItem with the remove id, even when it is not a tender and nothing
     * is deleted. Only tender items trigger a payment deletion.
     */
    private boolean handleOrderItemInlineMenuAction(int id, Object tag) {
        if (tag instanceof OrderItem) {
            OrderItem orderItem = (OrderItem) tag;
            switch (id) {
                case R.id.action_remove: {
                    if (orderItem.hasType(OrderType.TENDER)) {
                        deletePayment(mWorkspace.orderId(), orderItem.id(), false);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void partialPaymentFlow(PaymentMethod method, Money amount) {
        // The dialog subscription is disposed on pause. The filter lets only the positive button
        // through, so declining does nothing.
        MaybeConsumers.subscribeAutoDispose(getView()
                        .showConfirmRxYesNoDialog(
                                R.string.tender_partial_payment,
                                R.string.tender_partial_payment_go_back
                        )
                        .filter(btnId -> btnId == RxDialogChoice.POSITIVE),
                disposeOnPause(),
                btnId -> {
                    // The payment request is queued on the workspace before navigating, so it
                    // travels to the payment screen with the workspace.
                    mWorkspace.addClientAction(
                            new StartPaymentClientAction(method, amount));
                    mNavController.goToPaymentScreen(mWorkspace);
                });
    }

    private void handleOrderItemTouchZoneShortAction(int id, int index, Object data) {
        int mOrderItemInlineMenuShownAtIndex =
                getView().getOrderItemInlineMenuPosition();
        // When the inline menu row sits above the tapped row, the index is shifted down by one so
        // it counts items only. Example: menu at 2 and tap at 5 gives 4, while a tap at 1 stays 1.
        if (mOrderItemInlineMenuShownAtIndex != -1) {
            if (mOrderItemInlineMenuShownAtIndex < index) {
                index--;
            }
        }
        // Promotion items are checked first so they take the promotion path even if they are also
        // OrderItems. Only selectable promotions and sales items toggle selection.
        if (data instanceof PromotionsOrderItem) {
            PromotionsOrderItem item = (PromotionsOrderItem) data;
            if (item.isSelectable()) {
                togglePromotionItemSelectionAt(item, index, false);
            }
        } else if (data instanceof OrderItem) {
            OrderItem item = (OrderItem) data;
            if (item.hasType(OrderType.SALES)) {
                toggleOrderItemSelectionAt(index, false);
            }
        }
    }
}
