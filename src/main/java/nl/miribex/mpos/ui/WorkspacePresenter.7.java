package nl.miribex.mpos.ui;
import android.os.Bundle;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.RoundedAmount;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.ServicesUtils;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;
import io.reactivex.disposables.CompositeDisposable;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.TargetScreen;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.eft.EFTPaymentDialog;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class WorkspacePresenter extends FragmentPresenter {

    private boolean paymentStarted;

    private void internalCancelOrder(boolean showConfirm, int actionId, Bundle data) {
        if(data == null) {
            data = new Bundle();
        }
        // The action id travels in the extras, so the dialog or action result can tell which
        // action asked for the cancel.
        data.putInt("SelActionId", actionId);

        if(showConfirm) {
            int msg;

            // Attribute 2 selects the cancel-changes message instead of the cancel-order message.
            if(mWorkspace.order().data().attribute(2)) {
                msg = R.string.menu_dialog_confirm_cancel_changes_message;
            }
            else {
                msg = R.string.menu_dialog_confirm_cancel_order_message;
            }

            mView.showConfirmYesNoDialog("DlgCancel", R.string.menu_dialog_confirm_cancel_title, msg, data);
        }
        else {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(OrderAction.class).cancelOrder(orderId).setTag("CancelOrder").setExtras(data).execAsync();
        }
    }

    private void internalCancelPayments(boolean showConfirm, int actionId, Bundle data) {
        SelectableOrderData order = mWorkspace.order();

        // Payments cannot be cancelled while a task is running or while any item still has an
        // online EFT payment.
        if(mActionFactory.hasAnyRunningTask()) {
            getView().showMessage(R.string.msg_task_in_progress);
            return;  // one action at a time
        }

        for(OrderItem item:order.data().items()) {
            if(item.hasStatus(OrderStatus.EFT_ONLINE)) {
                getView().showMessage(R.string.tender_finish_payment_first);
                return;
            }
        }

        // cancel all payments of the order..
        if(data == null) {
            data = new Bundle();
        }
        data.putInt("SelActionId", actionId);

        if(showConfirm) {
            getView().showConfirmYesNoDialog("DlgCancelPayment",
                    R.string.tender_dialog_cancel_payment_title, R.string.tender_dialog_cancel_payment_message, data);
        }
        else {
            mActionFactory.get(PaymentAction.class).cancelPayment(mWorkspace.orderId()).setTag("CancelPayment").setExtras(data).execAsync();
        }
    }

    private void internalCommitOrder(boolean showConfirm, Bundle data, boolean commitBeforePay) {
        SelectableOrderData order = mWorkspace.order();
        OrderData orderData = order.data();

        // While any task is running the commit request is dropped without a message.
        if(!mActionFactory.hasAnyRunningTask()) {
            // An order that can already be closed is closed instead of committed.
            if(orderData.isOrderCanBeClosed()) {
                closeOrder(false, data);
            }
            else if(showConfirm) {
                mView.showConfirmDialog("DlgConfirmCommit", R.string.menu_dialog_confirm_order_title, R.string.menu_dialog_confirm_order_message, data);
            }
            else {
                if(orderData.attribute(65)) {
                    internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitOrder", data, commitBeforePay);
                }
                else if(data != null && data.containsKey("SelActionTag")) {
                    String actionTag = data.getString("SelActionTag");

                    if(StringUtils.equals(actionTag, "GoToStock")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_stock_editor, 1);
                    }
                    // preserve extra params
                    else if(StringUtils.equals(actionTag, "GoToOrderFilters")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_order_search, 1, data);
                    }
                    else if(StringUtils.equals(actionTag, "GoToUnexpectedPayments")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_unexpected_payments, 1);
                    }
                    else if(StringUtils.equals(actionTag, "GoToCustomerAccounts")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_customer_accounts, 1);
                    }
                    else if(StringUtils.equals(actionTag, "GoToSalesChannels")) {
                        mNavController.execNavDrawerAction(R.id.menu_app_sales_channels, 1);
                    }
                    else {
                        onWorkspaceActionDone(actionTag, null);
                    }
                }
                else {
                    internalFinalizeOrder("CommitOrder", null);
                }
            }
        }
    }

    private void internalCommitOrderAction(UUID orderId, boolean closeAfterTender, boolean forcePrintViaServer, String tag, Bundle data, boolean commitBeforePay) {
        // For an order with attribute 512, the commit goes through the EFT top-up dialog. An order
        // id already set by the caller is kept.
        if(mWorkspace.order().data().attribute(512)) {
            if(data == null) {
                data = new Bundle();
            }

            if(data.containsKey("SelOrderId") == false) {
                data.putSerializable("SelOrderId", orderId);
            }

            data.putString("EFTCommitTag", tag);
            data.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.TOP_UP_COMMIT);
            data.putBoolean("EFTCommitBeforePay", commitBeforePay);
            getView().showEFTPaymentDialog("DlgEFTCommit", mWorkspace.orderId(), data);
        }
        else {
            mActionFactory.get(OrderAction.class).commitOrder(orderId, closeAfterTender, forcePrintViaServer, commitBeforePay).setTag(tag).setExtras(data).execAsync();
        }
    }

    /**
     * With exactly one selection, its discount is returned even when it is null. With several, the
     * first non-null discount is returned. With no list, the first discount item of the order is
     * used, and null is returned if none is found.
     */
    private static Discount internalGetActualDiscount(SelectableOrderData order, List<OrderItemSelection> selections) {
        if(selections != null) {
            if(selections.size() == 1) {
                OrderItemSelection selection = selections.get(0);
                return selection.discount;
            }
            else {
                for(int i = 0; i < selections.size(); i++) {
                    OrderItemSelection selection = selections.get(i);

                    if(selection.discount != null) {
                        return selection.discount;
                    }
                }
            }
        }
        else {
            // scan order for discount
            for(int i = 0; i < order.size(); i++) {
                OrderItem item = order.item(i);

                if(item.hasType(OrderType.DISCOUNT)) {
                    return item.discount();
                }
            }
        }

        return null;
    }

    /**
     * With one selected item the limit is price times selected quantity, for example 2.50 × 3 =
     * 7.50, or the plain price when no quantity is known. Otherwise it is the order total.
     */
    private static Money internalGetMaxDiscount(SelectableOrderData order) {
        if(order.selectionSize() == 1) {
            OrderItem item = order.selectedItems().get(0);
            Money qty = order.itemSelection(item);
            return qty != null ? item.price().multiply(qty.toDouble()) : item.price();
        }

        return order.data().total();
    }

    protected void internalFinalizeOrder(String actionTag, String displayMessage) {
        UUID targetId = mWorkspace.targetOrderId();
        OrderData od = mWorkspace.order().data();
        TargetScreen tg = TargetScreen.from(mWorkspace.settings().getString(Settings.Meta.SPLIT_AFTER_TENDER));

        // A partially paid order stays in the workspace and is shown with its closed part. Every
        // other order is cleared.
        boolean isPartiallyPaid = (!od.isOrderCanBeClosed() && od.attribute(16));

        if(isPartiallyPaid && targetId == null) {
            // show closed order
            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, true).update();
            getView().updateUI(mWorkspace);
            getView().scrollOrderListToBottom();
        }

        if(!isPartiallyPaid) {
            // close now...
            mWorkspace.updateBuilder().clearOrder().update();
        }

        int autoLogout = shouldAutoLogout();

        // A result of 1 schedules a delayed logout and then falls through to the handling for 2. A
        // result of 0 logs out immediately. Any other value does nothing more here.
        switch(autoLogout) {
            case 1:
                mNavController.startDelayedLogout(null);
                // falls through
            case 2:
                if(StringUtils.isNotBlank(displayMessage)) {
                    getView().showMessageDialog(displayMessage);
                }

                // The target order is opened only when one is set and the split-after-tender
                // setting points to the order screen.
                if(targetId != null && tg == TargetScreen.ORDER_SCREEN) {
                    openOrder(mWorkspace.area(), targetId, false, null);
                }
                else {
                    onWorkspaceActionDone(actionTag, null);
                }
                break;
            case 0:
                mNavController.logout(true, null);
                break;
        }
    }

    private void confirmPaymentContinuation(final AreaItem area, final UUID orderId, Money inputToPay, Money amountToPay, PaymentMethod method, boolean commitBefore, boolean showConfirm,
                                            final boolean showConsolidated, String relationId, Money tipAmount, final boolean provisional, boolean showConfirmContinuation, Money oldAmountToPay) {

        final Money inputValue = inputToPay;
        final Money amountValue = amountToPay;
        final PaymentMethod paymentMethod = method;
        final boolean autoCommit = commitBefore;
        final boolean confirm = showConfirm;
        final String relId = relationId;
        final Money tip = tipAmount;

        // The dialog shows the old and the new amount. Only "Yes" continues the payment, and any
        // other answer drops it.
        if(showConfirmContinuation){
            final String payableFormated = getWorkspace().formatter().format(oldAmountToPay);
            final String amountFormated = getWorkspace().formatter().format(amountToPay);

            String message = String.format(getView().getString(R.string.dialog_payment_continuation_content), payableFormated, amountFormated);

            // The subscription is added to the composite and is disposed together with it.
            MaybeConsumers.subscribeAutoDispose(getView().showConfirmRxYesNoDialog(R.string.dialog_payment_continuation_titel, message), composite, result -> {
                if (result == RxDialogChoice.POSITIVE)
                {
                    internalPaySelectedOrder(area, orderId, inputValue, amountValue, paymentMethod, autoCommit, confirm, showConsolidated, relId, tip, provisional);
                }
            }, throwable -> handleRxError("Payment continuation confirm dialog", throwable));
        }
        else {
            internalPaySelectedOrder(area, orderId, inputValue, amountValue, paymentMethod, autoCommit, confirm, showConsolidated, relId, tip, provisional);
        }
    }

    private void internalPaySelectedOrder(AreaItem area, UUID orderId, Money inputToPay, Money amountPayToPay, PaymentMethod method, boolean commitBefore, boolean showConfirm, boolean showConsolidated, String relationId, Money tipAmount, boolean provisionalPayment) {
        Money amountToPay = amountPayToPay;
        SelectableOrderData order = mWorkspace.order();
        boolean isProvisionalPayment = provisionalPayment;

        if(order != null) {
            // hm only one payment at the time
            if(mActionFactory.hasRunningTask("PayOrder") || paymentStarted) {
                getView().showSnackbarMessage(R.string.tender_other_payment_in_progress);
                return;
            }
            OrderData orderData = order.data();

            if(!orderData.attribute(32)) {
                if(orderData.items().isEmpty()) {
                    // An empty order with a zero input has nothing to pay. A non-zero input on an
                    // empty order is always sent as provisional.
                    if(ObjectUtils.compare(inputToPay, Money.ZERO) == 0) {
                        return;
                    }

                    if(!provisionalPayment) {
                        isProvisionalPayment = true;
                    }
                }
            }

            if(method.scale().compareTo(BigDecimal.ZERO) != 0 && ObjectUtils.compare(inputToPay, Money.ZERO) != 0) {
                // The input must be a whole multiple of the method scale. With scale 0.05, 1.25
                // passes, but 1.23 leaves 0.03 and is rejected.
                if(inputToPay.toBigDecimal().remainder(method.scale()).compareTo(BigDecimal.ZERO) != 0) {
                    getView().showSnackbarMessage(String.format(getView().getString(R.string.tender_input_not_rounded), method.scale()));
                    return;
                }
            }

            Bundle data = new Bundle();
            data.putSerializable("SelArea", area);
            data.putSerializable("SelOrderId", orderId);
            // Amounts are stored as strings and read back with getMoney when the payment is
            // re-entered, so these keys must match the reads in showProvisionalPaymentDialog.
            data.putString("InputToPay", inputToPay.toString());
            data.putString("AmountToPay", amountToPay.toString());
            data.putString("AmountPayable", orderData.amountPayable().toString());
            data.putSerializable("PaymentMethod", method);
            data.putBoolean("AutoCommit", commitBefore);
            data.putBoolean("PaymentStarted", orderData.isPaymentStarted());
            data.putBoolean("ShowConfirm", showConfirm);
            data.putBoolean("ShowConsolidated", showConsolidated);
            data.putString("RelationId", relationId);
            data.putString("TIP", tipAmount.toString());
            data.putBoolean("PROVISIONAL", isProvisionalPayment);

            // only part of the order is selected: split off the selection first
            if(order.isAnySelected() && !order.isAllSelected()) {
                if(showConfirm) {
                    getView().showConfirmDialog("DlgConfirmPartialPay",
                            R.string.common_confirm_title, R.string.order_confirm_pay_selected, data);
                }
                else {
                    internalSplitOrder(0, true, data);
                }
                return;
            }

            // An order that must be committed first is committed with close-after-tender. The
            // payment continues from that action's result.
            if(orderData.attribute(1) || (orderData.attribute(64) && orderData.isPaymentStarted() == false)) {
                internalCommitOrderAction(orderId, true, false, "CommitBeforePay", data, true);
                return;
            }

            if(method == null) {
                onWorkspaceActionDone("PayOrder", null);  // refresh
                return;
            }

            // present selection dialog with possible room relations for inhouse payments only
            boolean checkRoomRelations = method.hasType(PaymentMethod.Type.ROOM) && orderData.attribute(67);

            if(checkRoomRelations) {
                // A relation different from the order's means the relation was just chosen, so the
                // dialog is skipped and the payment continues below.
                if(!StringUtils.isEmpty(relationId) && !relationId.equals(orderData.relationId())) {
                    //Relation has changed, do payment now
                }
                else if(method.hasType(PaymentMethod.Type.ONLINE)) {
                    getView().showFindRelationDialog("DlgFindRelationRoom", ServicesUtils.toUuid(801L), false, data);
                    return;
                }
            }
            if(method.hasType(PaymentMethod.Type.INVOICE)) {
                if(StringUtils.isEmpty(relationId)) {
                    boolean orderHasCompany = orderData.relationId() != null;
                    getView().showFindRelationDialog("DlgFindRelation", ServicesUtils.toUuid(800L), orderHasCompany, data);
                    return;
                }
            }

            // The calculator works from the payable amount, which may be rounded for this method,
            // and not from the raw amount.
            if(method.showCalculatorDialog() && ObjectUtils.compare(amountToPay, Money.ZERO) != 0)  {
                Money toPay = getAmountPayable(orderData, order, method);
                getView().showExtraCalculatorDialog("DlgExtraCalculate", method.rateForCoins(), toPay, inputToPay, method.rawText(), data);
                return;
            }

            boolean isNegativeOrder = orderData.total().compareTo(Money.ZERO) < 0;
            boolean blockPartialPayment = method.blockPartialPayment();

            if (!blockPartialPayment && !isNegativeOrder) {

                // The provisional dialog needs all of these: a non-provisional payment, a positive
                // input, a permission other than NO, and no tip chosen (negative tip). The amount
                // must also equal the payable with tipping on, or be at least the payable with
                // tipping off.
                if (!isProvisionalPayment && inputToPay.compareTo(Money.ZERO) > 0
                        && ((keepOrderOpenAfterExcessPaymentPermissionEnabled() && tipAmount.compareTo(Money.ZERO) < 0 && ((amountToPay.compareTo(orderData.amountPayable()) == 0 && mWorkspace.session().tippingEnabled()) || (amountToPay.compareTo(orderData.amountPayable()) >= 0 && !mWorkspace.session().tippingEnabled()))))) {
                    showProvisionalPaymentDialog(data);
                    return;
                }

                if (tipAmount.compareTo(Money.ZERO) < 0) // case: exceeding payment and default tipping (without tip selected)
                {
                    Money expectedAmountToPay = getAmountPayable(orderData, order, method);
                    // The input is converted at the coin rate and rounded half-up to two decimals.
                    // For example, 10 at rate 1.1 gives 11.00. Against an expected 10.50 that
                    // leaves 0.50 of possible tip.
                    Money receivedAmount = inputToPay.multiply(method.rateForCoins().toDouble());

                    //2 decimal rounding
                    BigDecimal maxExpectedDecimalScale = receivedAmount.toBigDecimal().setScale(2, BigDecimal.ROUND_HALF_UP);
                    receivedAmount = MoneyFactory.fromBigDecimal(maxExpectedDecimalScale);


                    Money maxTipValue = receivedAmount.subtract(expectedAmountToPay);

                    // first case for exceeding payment with tipping enabled
                    if (mWorkspace.session().tippingEnabled() && maxTipValue.compareTo(Money.ZERO) > 0 && !isProvisionalPayment && !orderData.attribute(128)) {
                        getTipAmount(data, maxTipValue, expectedAmountToPay);
                        return;
                    }
                    else {
                        // second case for exceeding payment with tipping disabled
                        tipAmount = Money.ZERO;
                        data.putString("TIP", tipAmount.toString());
                    }
                }
            }
            else if (tipAmount.compareTo(Money.ZERO) < 0) {
                tipAmount = Money.ZERO;
                data.putString("TIP", tipAmount.toString());
            }

            if(method.hasType(PaymentMethod.Type.EFT) && ObjectUtils.compare(amountToPay, Money.ZERO) != 0) {
                if(FullyOrderedFrenchMenuChecker.check(orderData) == false) {
                    getView().showSnackbarMessage(R.string.msg_french_menu_not_fully_ordered);
                    return;
                }

                // Online EFT opens the payment dialog and marks the payment as started. Offline
                // EFT only asks for confirmation first.
                if(method.hasType(PaymentMethod.Type.ONLINE)) {
                    paymentStarted = true;
                    data.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.PAYMENT);
                    getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), data);
                }
                else {
                    getView().showConfirmDialog("DlgOfflineWarning",
                            R.string.tender_dialog_offline_tender_title, R.string.tender_dialog_offline_tender_message, data);
                }
                return;
            }

            // A changed room relation is paid through the EFT dialog. Offline room payments go
            // through area selection, starting at the method's root area.
            if(checkRoomRelations) {
                if(!StringUtils.isEmpty(relationId) && !relationId.equals(orderData.relationId())) {
                    paymentStarted = true;
                    data.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.PAYMENT);//reuse EFT dialog for room payment too
                    getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), data);
                    return;
                }
                else if(!method.hasType(PaymentMethod.Type.ONLINE)) {
                    UUID rootAreaId = method.rootAreaId();
                    getView().showSelectAreaDialog("DlgSelAreaToPay", 16, rootAreaId, rootAreaId, false, data);
                    return;
                }
            }

            if (method.hasType(PaymentMethod.Type.CUSTOMER_ACCOUNT))
            {
                customerAccountPayment(orderId, method, relationId, data);
                return;
            }

            paymentStarted = true;
            mActionFactory.get(PaymentAction.class).registerPayment(area.id(), orderId, method, null, inputToPay, amountToPay, orderData.isPaymentStarted(), showConsolidated, relationId, tipAmount, isProvisionalPayment)
                    .setTag("PayOrder").setExtras(data).execAsync();
        }
    }

    private Money getAmountPayable(OrderData orderData, SelectableOrderData order, PaymentMethod method)
    {
        Money toPay = orderData.amountPayable();

        // A rounding entry for this payment method replaces the payable amount, and the first
        // match wins. Without a match the unrounded payable is returned.
        for (RoundedAmount ra : order.data().rounding())
        {
            if (ObjectUtils.equals(ra.paymentMethodId, method.id()))
            {
                toPay = ra.amountValue;
                break;
            }
        }

        return toPay;
    }

    private boolean keepOrderOpenAfterExcessPaymentPermissionEnabled() {
        boolean result;
        // Any permission value other than NO counts as enabled.
        result = mWorkspace.session().permission(Session.Permission.KEEP_ORDER_OPEN_AFTER_EXCESS_PAYMENT) != Session.PermissionValue.NO;
        return result;
    }

    private void showProvisionalPaymentDialog(Bundle data){
        MaybeConsumers.subscribeAutoDispose(getView().showConfirmRxYesNoDialog(R.string.common_confirm_title, R.string.provisional_payment_confirm_message),
                composite, result -> {

            AreaItem area = (AreaItem)getSerializable(data, "SelArea");
            UUID orderId = (UUID)getSerializable(data, "SelOrderId");
            Money inputToPay = getMoney(data, "InputToPay");
            Money amountToPay = getMoney(data, "AmountToPay");
            PaymentMethod method = (PaymentMethod) getSerializable(data, "PaymentMethod");
            boolean commitBefore = getBoolean(data, "AutoCommit");
            boolean showConfirm = getBoolean(data, "ShowConfirm");
            boolean showConsolidated = getBoolean(data, "ShowConsolidated");
            String relationId = getString(data, "RelationId");
            Money tip = Money.ZERO;
            // Only a "Yes" makes the payment final; any other answer sends it as provisional. The
            // tip is reset to zero, so the re-entry cannot show this dialog again, because that
            // check needs a negative tip.
            boolean provisionalPayment = (result != RxDialogChoice.POSITIVE);


            internalPaySelectedOrder(area, orderId, inputToPay, amountToPay, method, commitBefore, showConfirm, showConsolidated, relationId, tip, provisionalPayment);

        },
        throwable -> handleRxError("Provisional payment confirm dialog", throwable));
    }



    protected final CompositeDisposable composite = new CompositeDisposable();
    protected final NavigationController mNavController;
    protected final ActionFactory mActionFactory;
    protected final Workspace mWorkspace;
}
