package nl.miribex.mpos.ui;
import android.content.DialogInterface;
import android.os.Bundle;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.WebLink;
import com.zalteto.epos.services.utils.ServicesUtils;

import info.javaperformance.money.Money;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.RequestWrapper;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.eft.EFTPaymentDialog;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A base presenter for workspace screens that turns dialog results, keyed by dialog tag, into
 * order, payment and navigation actions on the current workspace.
 */
public abstract class WorkspacePresenter extends FragmentPresenter {

    protected final NavigationController mNavController;
    protected final ActionFactory mActionFactory;
    protected final Workspace mWorkspace;

    /**
     * Cleared when an EFT payment dialog returns, or when a pincode prompt that carries
     * PROVISIONAL is declined.
     */
    private boolean paymentStarted;

    @Override
    public void onDialogResult(String dialogTag, int resultCode, Bundle dlgGetExtras) {
        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
            switch (dialogTag) {
                case "DlgCashActions": {
                    CashAction a = (CashAction) getSerializable(dlgGetExtras, "DlgCashAction");
                    setCashAction(a, null);
                    break;
                }

                case "DlgManagerCashAction": {
                    CashAction a = (CashAction) getSerializable(dlgGetExtras, "CashAction");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    setCashAction(a, pincode);
                    break;
                }

                case "DlgCancelPayment": {
                    int actionId = dlgGetExtras.getInt("SelActionId");
                    internalCancelPayments(false, actionId, dlgGetExtras);
                    break;
                }

                case "DlgCancel": {
                    int actionId = dlgGetExtras.getInt("SelActionId");
                    internalCancelOrder(false, actionId, dlgGetExtras);
                    break;
                }

                case "DlgCancelCashAction": {
                    int actionId = getInt(dlgGetExtras, "SelActionId");
                    internalCancelCashAction(false, actionId, dlgGetExtras);
                    break;
                }

                case "DlgClientInfo": {
                    int dialogId = dlgGetExtras.getInt("DialogId");
                    int buttonId = dlgGetExtras.getInt("ActionId");
                    // The int ids are wrapped as UUIDs with zero high bits. For example, id 5
                    // becomes 00000000-0000-0000-0000-000000000005.
                    mActionFactory.get(PaymentAction.class).sendClientAction(null, new UUID(0, dialogId), new UUID(0, buttonId))
                            .setTag("SendClientAction").execAsync();
                    break;
                }

                case "DlgEFTCommit": {
                    String useTag = dlgGetExtras.getString("EFTCommitTag");
                    // The order is reopened under the tag taken from the extras, so its result is
                    // handled by the flow that asked for the EFT commit.
                    mActionFactory.get(OrderAction.class).openOrder(mWorkspace.area().id(), mWorkspace.orderId(), false)
                            .setTag(useTag).setExtras(dlgGetExtras).execAsync();
                    break;
                }

                case "DlgEFTPayment": {
                    // The flag is cleared for every EFT outcome before the result code is checked.
                    // Code 0 sets AutoCommit and code 1 does not; both then re-query the payment
                    // data with the same extras. Code 2 logs out, and any other code only leaves
                    // the flag cleared.
                    paymentStarted = false;
                    int eftResult = dlgGetExtras.getInt("EFTResultCode");
                    if (eftResult == 0) {
                        dlgGetExtras.putBoolean("AutoCommit", true);
                        internalRequeryPaymentData(dlgGetExtras);
                    } else if (eftResult == 1) {
                        internalRequeryPaymentData(dlgGetExtras);
                    } else if (eftResult == 2) {
                        mNavController.logout(true, "Logout because communication with server was lost");
                    }
                    break;
                }

                case "DlgEFTXafax": {
                    int eftResult = dlgGetExtras.getInt("EFTResultCode");
                    // Code 0 commits the current order under the "CashActionCommit" tag, and code
                    // 1 cancels the cash action with the EFT cancel id, without a confirmation
                    // step. Code 2 logs out, and other codes do nothing.
                    if (eftResult == 0) {
                        mActionFactory.get(OrderAction.class).commitOrder(mWorkspace.orderId(), true, false, true)
                                .setTag("CashActionCommit").execAsync();
                    } else if (eftResult == 1) {
                        internalCancelCashAction(false, R.id.action_cancel_cash_action_EFT, null);
                    } else if (eftResult == 2) {
                        mNavController.logout(true, "Logout because communication with server was lost");
                    }
                    break;
                }

                case "DlgConfirmCommit":
                    internalCommitOrder(false, dlgGetExtras, false);
                    break;

                case "DlgConfirmCommitMove":
                    // Commits under "CommitBeforeMove", so the move can continue once the commit
                    // has finished.
                    commitOrderWithTag("CommitBeforeMove", dlgGetExtras);
                    break;

                case "DlgConfirmCommitPrint":
                    internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitOpenPrint", dlgGetExtras, false);
                    break;

                case "DlgConfirmCommitReopen":
                    // The reopen commit passes null extras, unlike the print commit above it.
                    internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitBeforeReopen", null, false);
                    break;

                case "DlgConfirmClose":
                    closeOrder(false, dlgGetExtras);
                    break;

                case "DlgConfirmDelOrder":
                    deleteOrder("");
                    break;

                case "DlgConfirmPark":
                    parkOrder(false);
                    break;

                case "DlgManagerDelOrder":
                {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    boolean isPercent = getBoolean(dlgGetExtras, "CalcIsPercent");

                    // A value entered in percent mode is ignored, and no order is deleted.
                    if (!isPercent)
                        deleteOrder(pincode);
                    break;
                }

                case "DlgMenuItemCount":
                {
                    // ObjectUtils.compare puts null before any value, so a null input counts as
                    // non-zero and also shows the warning. The quantity dialog's value is always
                    // ordered with a null price, so any typed input is dropped.
                    if (ObjectUtils.compare(getView().getInputValue(), Money.ZERO) != 0) {
                        getView().showMessage(R.string.msg_warning_input_value_ignored);
                    }

                    MenuItem mi = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    Money multiplier = getMoney(dlgGetExtras, "CalcMoney");
                    orderMenuItem(mi, capacity, multiplier, null, null, null);
                    break;
                }

                case "DlgOpenPrice": {
                    MenuItem menuItem = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    Money itemPrice = getMoney(dlgGetExtras, "CalcMoney");
                    orderMenuItem(menuItem, capacity, multiplier, null, itemPrice, null);
                    break;
                }

                case "DlgManagerChangeAmount": {
                    MenuItem menuItem = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    // An absent InputToPay becomes Money.ZERO here. In DlgExtraOptionsSet the same
                    // key, when absent, gives null, so orderMenuItem receives different values for
                    // the two dialogs.
                    Money inputValue = dlgGetExtras.containsKey("InputToPay") ? getMoney(dlgGetExtras, "InputToPay") : Money.ZERO;
                    String pincode = getString(dlgGetExtras, "CalcString");
                    List<ExtraOptionsItem> extraOptions = (List<ExtraOptionsItem>) getSerializable(dlgGetExtras, "ExtraOptions");

                    orderMenuItem(menuItem, capacity, multiplier, extraOptions, inputValue, pincode);
                    break;
                }

                case "DlgExtraOptionsSet": {
                    // handles order input from extraOptionsDlg
                    // Check if "EmptyMenu" is set
                    boolean emptyMenu = optBoolean(dlgGetExtras, "EmptyMenu");
                    if (emptyMenu) {
                        // An empty menu only offers a reload; nothing is ordered from this result.
                        mView.showConfirmYesNoDialog("DlgConfirmReloadMenu", R.string.menu_dialog_empty_menu_title, R.string.menu_dialog_empty_menu_message, null);
                        break;
                    }

                    MenuItem mi = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    ProductCapacity capacity = (ProductCapacity) getSerializable(dlgGetExtras, "ProductItem");
                    List<ExtraOptionsItem> extraOptions = (List<ExtraOptionsItem>) getSerializable(dlgGetExtras, "WizardChosenOptions");
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    Money inputValue = null;
                    if (dlgGetExtras.containsKey("InputToPay"))
                        inputValue = getMoney(dlgGetExtras, "InputToPay");

                    orderMenuItem(mi, capacity, multiplier, extraOptions, inputValue, null);
                    break;
                }

                case "DlgExtraOptionsChange": {
                    OrderItem orderItem = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    List<ExtraOptionsItem> extraOptions = (List<ExtraOptionsItem>) getSerializable(dlgGetExtras, "ChosenOptions");
                    setOrderItemExtraOptions(orderItem, extraOptions);
                    break;
                }

                case "DlgFrenchMenuModify": {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    FrenchOrderItem orderItem = (FrenchOrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    ArrayList<FrenchMenuItem> items = (ArrayList<FrenchMenuItem>) getSerializable(dlgGetExtras, "FrenchMenuChoices");

                    frenchMenuModifyFlow(orderId, orderItem, items);
                    break;
                }

                case "DlgFrenchMenuCreate": {
                    ArrayList<FrenchMenuItem> items = (ArrayList<FrenchMenuItem>) getSerializable(dlgGetExtras, "FrenchMenuChoices");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    MenuItem menuItem = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    // This quantity is cast directly, unlike the getMoney reads in the other
                    // cases.
                    Money multiplier = (Money) getSerializable(dlgGetExtras, "MenuItemQuantity");

                    frenchMenuCreateFlow(orderId, menuItem, null, multiplier, items, null);
                    break;
                }

                case "DlgConfirmPartialPay":
                {
                    int persons = mWorkspace.order().data().numberOfPersons();
                    // With no persons on the order the split runs at once with 0 guests. Otherwise
                    // the guest count dialog comes first, and its result arrives as
                    // DlgPartialPayGuests with these extras.
                    if (persons == 0) {
                        internalSplitOrder(0, true, dlgGetExtras);
                    } else {
                        getView().showNumberOfGuestsToMoveDialog("DlgPartialPayGuests", persons, dlgGetExtras);
                    }
                    break;
                }

                case "DlgPartialPayGuests":
                   {
                       Money calcMoney = getMoney(dlgGetExtras, "CalcMoney");
                       internalSplitOrder(ServicesUtils.toInt(calcMoney), true, dlgGetExtras);
                       break;
                   }

                case "DlgSetDiscount":
                {
                    List<OrderItemSelection> orderSel = (List<OrderItemSelection>) getSerializable(dlgGetExtras, "OrderSelection");
                    Money calcMoney = getMoney(dlgGetExtras, "CalcMoney");
                    boolean isPercent = getBoolean(dlgGetExtras, "CalcIsPercent");
                    Discount discount = getDiscount(dlgGetExtras, "SelDiscount");
                    // Both branches use the calculator value; only the percent flag given to the
                    // builder differs. The selected discount must be present, because a null here
                    // makes newBuilder() throw.
                    if (isPercent) {
                        discount = discount.newBuilder().value(calcMoney, true).build();
                    } else {
                        discount = discount.newBuilder().value(calcMoney, false).build();
                    }
                    setDiscount(orderSel, discount, null);
                    break;
                }

                case "DlgSelectDiscount":
                {
                    List<OrderItemSelection> orderSel = (List<OrderItemSelection>) getSerializable(dlgGetExtras, "OrderSelection");
                    Discount discount = getDiscount(dlgGetExtras, "SelDiscount");
                    internalSetDiscount(orderSel, discount);
                    break;
                }

                case "DlgManagerDiscount":
                {
                    List<OrderItemSelection> orderSel = (List<OrderItemSelection>) getSerializable(dlgGetExtras, "OrderSelection");
                    Discount discount = (Discount) getSerializable(dlgGetExtras, "Discount");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    setDiscount(orderSel, discount, pincode);
                    break;
                }

                case "DlgManagerDelItem":
                {
                    OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    boolean absolute = getBoolean(dlgGetExtras, "AbsoluteValue");
                    boolean deleteOrderItem = getBoolean(dlgGetExtras, "DeleteOrderItem");
                    String passcode = getString(dlgGetExtras, "CalcString");
                    changeOrderItemAmount(oi, multiplier, absolute, deleteOrderItem, passcode);
                    break;
                }

                case "DlgManagerDelItems":
                {
                    Money multiplier = getMoney(dlgGetExtras, "MenuItemQuantity");
                    boolean absolute = getBoolean(dlgGetExtras, "AbsoluteValue");
                    String passcode = getString(dlgGetExtras, "CalcString");
                    changeOrderItemsAmount(multiplier, absolute, passcode);
                    break;
                }

                case "DlgPagerNumber":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    String calcString = getString(dlgGetExtras, "CalcString");
                    // NumberUtils.toInt gives 0 for null or non-numeric text, so bad input sets
                    // pager number 0.
                    int pagerNumber = NumberUtils.toInt(calcString);
                    setPagerNumber(orderId, pagerNumber);
                    break;
                }

                case "DlgChangeOrderItemAmount":
                {
                    Money inputValue = getMoney(dlgGetExtras, "CalcMoney");
                    // ObjectUtils.compare ranks null below zero, so a missing value is rejected
                    // here as well as zero or a negative amount. Accepted values are applied as an
                    // absolute amount, with no deletion.
                    if (ObjectUtils.compare(inputValue, Money.ZERO) <= 0) {
                        mView.showMessage(R.string.menu_msg_invalid_value);
                    } else {
                        OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                        String pincode = (String) getSerializable(dlgGetExtras, "Pincode");
                        changeOrderItemAmount(oi, inputValue, true, false, pincode);
                    }
                    break;
                }

                case "DlgTakeNote":
                {
                    OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    String note = getString(dlgGetExtras, "NoteText");
                    setNote(oi, note);
                    break;
                }

                case "DlgEditOrderDesc":
                {
                    String description = getString(dlgGetExtras, "NoteText");
                    setOrderDescription(description, dlgGetExtras);
                    break;
                }

                case "DlgServiceLevel":
                {
                    OrderItem oi = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                    UUID selectedLevel = (UUID) getSerializable(dlgGetExtras, "SelectedLevel");
                    setServiceLevel(oi, selectedLevel);
                    break;
                }

                case "DlgConfirmReopenOrder":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    // A plain confirmation reopens without a pincode and with an empty reason.
                    reopenClosedOrder(orderId, false, null, "");
                    break;
                }

                case "DlgManagerReopenOrder":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    String cancellationReason = getString(dlgGetExtras, "ReopenOrderReason");
                    reopenClosedOrder(orderId, false, pincode, cancellationReason);
                    break;
                }

                case "DlgOfflineWarning": {
                    PaymentMethod selectedPayMethod = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");
                    Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                    Money amountValue = getMoney(dlgGetExtras, "AmountToPay");
                    // updateOrder follows whether payment has already started on the current
                    // order. This call sends no area id, unlike DlgSelAreaToPay.
                    boolean updateOrder = mWorkspace.order().data().isPaymentStarted();
                    boolean showCon = getBoolean(dlgGetExtras, "ShowConsolidated");
                    Money tipValue = getMoney(dlgGetExtras, "TIP");
                    boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");

                    mActionFactory.get(PaymentAction.class).registerPayment(null, mWorkspace.orderId(), selectedPayMethod, null,
                            inputValue, amountValue, updateOrder, showCon, null, tipValue, isProvisional).setTag("PayOrder").setExtras(dlgGetExtras).execAsync();
                    break;
                }

                case "DlgPincode403": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    // A missing tag becomes an empty string, so the empty check below covers both
                    // null and "". Either an empty tag or a null request ends the retry with a
                    // message, and the retry count is left unchanged.
                    String actionTag = StringUtils.defaultString(dlgGetExtras.getString("SelActionTag"));
                    RequestWrapper requestWrapper = (RequestWrapper)getSerializable(dlgGetExtras, "Request");

                    if (StringUtils.isEmpty(actionTag)) {
                        mView.showMessage("Cannot retry the action because it's tag is missed");
                        break;
                    }

                    if (requestWrapper == null) {
                        mView.showMessage("Cannot retry the action because the request is missed");
                        break;
                    }

                    // The retry count and the pincode are written back into the same extras before
                    // the retry. A further 403 on this request will then see the count raised by
                    // one and the code last used.
                    int retriesCount = dlgGetExtras.getInt("RetriesCount");
                    dlgGetExtras.putInt("RetriesCount", retriesCount + 1);
                    dlgGetExtras.putString("Pincode", pincode);

                    // The tag names the action that was refused with a 403. Each group re-sends
                    // the stored request through the matching retry call, with the pincode and the
                    // same extras, so the result is routed by the original tag.
                    switch (actionTag) {
                       case "SplitToPay":
                       case "MoveOrder":
                       case "PartialMoveOrder":
                            // Expects Request object that Moves OR splits to pay
                            mActionFactory.get(OrderAction.class).moveOrder(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "RemoveLastItem":
                            // Expects Request object that deletes the last ordered item
                            mActionFactory.get(OrderAction.class).deleteLastOrderedItem(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "ChangeStockItem":
                        case "DisablePrintTicket":
                        case "PrintReport":
                        case "PrintStock":
                            // Expects Request object that performs one of the 'void' actions
                            mActionFactory.get(OrderAction.class).retryVoidRequest(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "MainDlgManagerUnexpectedPayments":
                        case "MainDlgManagerSalesChannels":
                        case "CheckPermissionByCode":
                            // Expects Request object that performs various permissions check
                            mActionFactory.get(OrderAction.class).retryPermissionCheck(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        case "ActionGetActiveShifts":
                            // Expects Request object that retrieves shifts
                            mActionFactory.get(OrderAction.class).retryGetActiveShifts(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;

                        // Only an online EFT method goes back through the EFT dialog, in RETRY
                        // mode and carrying the stored request. Any other method, or a missing
                        // one, falls through to the generic order data retry below.
                        case "PayOrder":
                            PaymentMethod paymentMethod = (PaymentMethod)dlgGetExtras.getSerializable("PaymentMethod");

                            if (paymentMethod != null && paymentMethod.isOnlineEFT()) {
                                // Online EFT support
                                dlgGetExtras.putSerializable("RequestWrapper", requestWrapper);
                                dlgGetExtras.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.RETRY);
                                getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), dlgGetExtras);
                                break;
                            }
                            // no break: other payments are retried as a generic order data request

                        default:
                            // Expects result of OrderData request with RequestWrapper object
                            mActionFactory.get(OrderAction.class).retryOrderDataRequest(requestWrapper.request(), pincode)
                                    .setTag(actionTag).setExtras(dlgGetExtras).execAsync();
                            break;
                    }
                    break;
                }

                case "DlgPriceLevel": {
                    PriceLevel priceLevel = (PriceLevel) getSerializable(dlgGetExtras, "selPricelevel");
                    String pincode = getString(dlgGetExtras, "Pincode");
                    setPriceLevel(null, priceLevel, pincode);
                    break;
                }

                case "DlgManagerPriceLevel": {
                    PriceLevel priceLevel = (PriceLevel) getSerializable(dlgGetExtras, "SelPriceLevel");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    setPriceLevel(null, priceLevel, pincode);
                    break;
                }

                case "DlgManagerEditStock": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    MenuItem mi = (MenuItem) getSerializable(dlgGetExtras, "MenuItem");
                    int stockValue = getInt(dlgGetExtras, "StockValue");
                    boolean dailyReset = getBoolean(dlgGetExtras, "CalcIsDailyReset");
                    editStock(mi, stockValue, dailyReset, pincode);
                    break;
                }

                case "DlgSelReport":
                {
                    PrintableReport selectedItem = (PrintableReport) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    if (selectedItem != null) {
                        // A report that needs a manager code reopens the pincode dialog with the
                        // same extras. DlgManagerPrintReport then reads SelectDialogSelItem from
                        // them again. A null selection prints nothing.
                        if (selectedItem.needManagerCode()) {
                            getView().showPincodeDialog("DlgManagerPrintReport", dlgGetExtras);
                        } else {
                            printReport(selectedItem, null);
                        }
                    }
                    break;
                }

                case "DlgManagerPrintReport":
                {
                    PrintableReport report = (PrintableReport) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    String pincode = getString(dlgGetExtras, "CalcString");
                    printReport(report, pincode);
                    break;
                }

                case "DlgManagerPrintStock": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    printStock(pincode);
                    break;
                }

                case "DlgSubSelectCount":
                {
                    SelectableOrderData selectedOrder = mWorkspace.order();
                    if (selectedOrder != null) {
                        OrderItem item = (OrderItem) getSerializable(dlgGetExtras, "SelOrderItem");
                        // A missing position defaults to -1 and nothing is selected. When the
                        // multiplier is rejected by selectItem, its IllegalArgumentException
                        // message is shown instead.
                        int position = dlgGetExtras.getInt("SelOrderItemPosition", -1);

                        Money multiplier = getMoney(dlgGetExtras, "CalcMoney");
                        boolean isOrderChanged = getBoolean(dlgGetExtras, "UpdateUI");

                        if (position != -1) {
                            try {
                                selectedOrder.selectItem(position, multiplier);

                                // With UpdateUI set only the changed row is redrawn. Otherwise the
                                // whole selection change is reported as "OrderSelChanged".
                                if (isOrderChanged)
                                    getView().updateOrderItemSelection(mWorkspace, position, item, multiplier);
                                else {
                                    onWorkspaceActionDone("OrderSelChanged", dlgGetExtras);
                                }

                            } catch (IllegalArgumentException ia) {
                                getView().showMessage(ia.getMessage());
                            }
                        }
                    }
                    break;
                }

                case "DlgFindRelationRoom":
                {
                    PaymentMethod selectedPayMethod = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");
                    AreaItem useArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                    Money amountValue = getMoney(dlgGetExtras, "AmountToPay");
                    String relationCode = getString(dlgGetExtras, "RelationString");
                    Money tipValue = getMoney(dlgGetExtras, "TIP");
                    boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");

                    internalPaySelectedOrder(useArea, orderId, inputValue, amountValue, selectedPayMethod, true, false, false,
                            relationCode, tipValue, isProvisional);
                    break;
                }

                case "DlgConfirmReloadMenu": {
                    refreshMenu(mWorkspace.area().menuId());
                    break;
                }

                case "DlgSelAreaToMove": {
                    List<AreaItem> selArea = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");
                    String pincode = null;
                    // Pincode stays null unless the key is present.
                    if (dlgGetExtras.containsKey("Pincode")) {
                        pincode = getString(dlgGetExtras, "Pincode");
                    }

                    if (selArea != null && selArea.size() > 0) {
                        // Only the first selected area is used as the target, and an empty or null
                        // list does nothing. Without a selected order the whole order is moved
                        // with 0 persons.
                        AreaItem targetArea = selArea.get(0);

                        final SelectableOrderData selectableOrder = mWorkspace.order();
                        if (selectableOrder != null) {
                            int persons = selectableOrder.data().numberOfPersons();

                            // A guest count is asked for only on a partial move: two or more
                            // persons and some, but not all, items selected. The target is saved
                            // as TargetArea because DlgPartialMoveGuests reads it from these
                            // extras.
                            if (persons >= 2 && selectableOrder.isAnySelected() && !selectableOrder.isAllSelected()) {
                                dlgGetExtras.putSerializable("TargetArea", targetArea);
                                getView().showNumberOfGuestsToMoveDialog("DlgPartialMoveGuests", persons, dlgGetExtras);
                            } else {
                                AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                                UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                                moveOrder(srcArea, orderId, targetArea, persons, pincode);
                            }
                        } else {
                            AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                            UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                            moveOrder(srcArea, orderId, targetArea, 0, pincode);
                        }
                    }
                    break;
                }

                case "DlgSelAreaToPay": {
                    List<AreaItem> selArea = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");
                    if (selArea != null && selArea.size() > 0) {
                        // Only the first selected area's id is used for the payment, and an empty
                        // or null selection registers nothing.
                        UUID areaId = selArea.get(0).id();
                        UUID orderId = mWorkspace.orderId();
                        PaymentMethod selectedPayMethod = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");
                        Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                        Money amountValue = getMoney(dlgGetExtras, "AmountToPay");
                        boolean updateOrder = mWorkspace.order().data().isPaymentStarted();
                        boolean showCon = getBoolean(dlgGetExtras, "ShowConsolidated");
                        Money tipValue = getMoney(dlgGetExtras, "TIP");
                        boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");

                        mActionFactory.get(PaymentAction.class).registerPayment(areaId, orderId, selectedPayMethod, null,
                                inputValue, amountValue, updateOrder, showCon, null, tipValue, isProvisional).setTag("PayOrder").setExtras(dlgGetExtras).execAsync();
                    }
                    break;
                }

                case "DlgNewOrderGuests":
                {
                    AreaItem selectedArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    Money guests = getMoney(dlgGetExtras, "CalcMoney");
                    newOrder(selectedArea, ServicesUtils.toInt(guests), dlgGetExtras);
                    break;
                }

                case "DlgNumberOfGuests":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    Money guests = getMoney(dlgGetExtras, "CalcMoney");
                    setGuestsNumber(orderId, ServicesUtils.toInt(guests), dlgGetExtras);
                    break;
                }

                case "DlgSelAreaToMerge":
                {
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    List<AreaItem> selAreas = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");

                    mergeOrders(targetArea, selAreas);
                    break;
                }

                case "DlgConfirmMerge": {
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    // The list is sized for its single element.
                    List<AreaItem> selAreas = new ArrayList<>(1);
                    // Confirming a merge merges the target with itself as the only selected area.
                    selAreas.add(targetArea);
                    mergeOrders(targetArea, selAreas);
                    break;
                }

                case "DlgSelAreaFromList":
                {
                    AreaItem selectedArea = (AreaItem)getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    findTableByNumber(null, null, selectedArea);
                    break;
                }

                case "DlgFindRelation":
                {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    String relationId = getString(dlgGetExtras, "RelationString");
                    mActionFactory.get(OrderAction.class).setRelation(orderId, relationId)
                            .setExtras(dlgGetExtras).setTag("SetRelation").execAsync();
                    break;
                }

                case "DlgManagerMoveOrder":
                {
                    AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    int numberOfPersons = getInt(dlgGetExtras, "NumberOfPerson");
                    String pincode = getString(dlgGetExtras, "CalcString");

                    moveOrder(srcArea, orderId, targetArea, numberOfPersons, pincode);
                    break;
                }

                case "DlgClearAllNotifications": {
                    // Notifications are only changed for the server id checked here; for other
                    // servers the result is ignored. The badge is refreshed after the workspace
                    // update.
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        mWorkspace.updateBuilder()
                                .clearNotifications()
                                .update();
                        getView().updateMessagesBadge(mWorkspace);
                    }
                    break;
                }

                case "DlgRemoveNotification": {
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        ServerNotification notification = (ServerNotification) getSerializable(dlgGetExtras, "EXTRA_MESSAGE");
                        mWorkspace.updateBuilder()
                                .removeNotification(notification)
                                .update();
                        getView().updateMessagesBadge(mWorkspace);
                    }
                    break;
                }

                case "DlgNotificationAction": {
                    if (mWorkspace.session().serverId() == Session.ServerId.Winsale) {
                        getString(dlgGetExtras, "EXTRA_MESSAGE_ACTION_ID");
                    }
                    break;
                }

                case "DlgManagerMoveSearchOrder":
                {
                    AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");
                    String pincode = getString(dlgGetExtras, "CalcString");

                    moveSearchScreenOrder(srcArea, orderId, targetArea, pincode);
                    break;
                }

                case "DlgSelAreaMoveSearch":
                {
                    List<AreaItem> selArea = (List<AreaItem>) getSerializable(dlgGetExtras, "SelectedFacilities");

                    if (selArea != null && selArea.size() > 0) {
                        AreaItem targetArea = selArea.get(0);

                        AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                        UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                        String pincode = null;
                        if (dlgGetExtras.containsKey("Pincode")) {
                            pincode = getString(dlgGetExtras, "Pincode");
                        }

                        moveSearchScreenOrder(srcArea, orderId, targetArea, pincode);
                    }
                    break;
                }

                case "DlgPartialMoveGuests":
                {
                    Money calcMoney = getMoney(dlgGetExtras, "CalcMoney");

                    AreaItem srcArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem targetArea = (AreaItem) getSerializable(dlgGetExtras, "TargetArea");

                    // A partial move sends no pincode. The guest count typed on the calculator is
                    // converted from Money to int.
                    moveOrder(srcArea, orderId, targetArea, ServicesUtils.toInt(calcMoney), null);
                    break;
                }

                case "DlgManagerOpenCashDrawer": {
                    String pincode = getString(dlgGetExtras, "CalcString");
                    openCashDrawer(pincode);
                    break;
                }

                case "DlgWebLinks": {
                    WebLink link = (WebLink) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    // A null selection opens no web view.
                    if (link != null) {
                        mNavController.goToWebViewScreen(mWorkspace, link.getTitle(), link.getUrl());
                    }
                    break;
                }

                case "DlgBalanceMethod": {
                    CardBalanceMethod method = (CardBalanceMethod) getSerializable(dlgGetExtras, "SelectDialogSelItem");
                    getView().showCurrentBalanceDialog("DlgCurrentBalance", method, null);
                    break;
                }

                case "DlgExtraCalculate": {
                    UUID orderId = (UUID) getSerializable(dlgGetExtras, "SelOrderId");
                    AreaItem useArea = (AreaItem) getSerializable(dlgGetExtras, "SelArea");
                    Money inputValue = getMoney(dlgGetExtras, "InputToPay");
                    Money amountValue = getMoney(dlgGetExtras, "CALC_DIALOG_EXTRA_AMOUNT_RESULT");
                    String relationCode = getString(dlgGetExtras, "RelationId");
                    Money tipValue = getMoney(dlgGetExtras, "TIP");
                    boolean isProvisional = getBoolean(dlgGetExtras, "PROVISIONAL");
                    PaymentMethod method = (PaymentMethod) getSerializable(dlgGetExtras, "PaymentMethod");

                    // The method is rebuilt with the calculator flag off, so the payment uses the
                    // amount computed in this dialog rather than asking for it again.
                    method = method.newBuilder().showCalculatorDialog(false).build();
                    internalPaySelectedOrder(useArea, orderId, inputValue, amountValue, method,
                            true, false, false, relationCode, tipValue, isProvisional);
                    break;
                }

                // Unknown tags on a positive result are reported to the user, while unknown tags
                // on a negative result are ignored.
                default:
                    mView.showMessage("Unknown DialogResult tag '" + dialogTag + "'");
                    break;
            }
        } else if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
            switch (dialogTag) {
                case "DlgConfirmMerge": {
                    // Declining the merge still completes the move, using the OrderData carried in
                    // the extras.
                    OrderData orderData = (OrderData)getSerializable(dlgGetExtras, "OrderData");
                    finalizeMoveOrder("MoveOrder", orderData, dlgGetExtras);
                    break;
                }

                case "DlgEditOrderDesc":
                    // Cancelling the description edit still reports "SetDescription" as done, with
                    // the unchanged extras.
                    onWorkspaceActionDone("SetDescription", dlgGetExtras);
                    break;

                case "DlgNewOrderGuests":
                case "DlgNumberOfGuests":
                {
                    int useMode = mWorkspace.mode();
                    // Only modes 2 and 3 react to a cancelled guest count. They open a new order
                    // on the current area, passing the area's subLocations() value where the guest
                    // count goes.
                    if (useMode == 2 || useMode == 3) {
                        newOrder(mWorkspace.area(), mWorkspace.area().subLocations(), dlgGetExtras);
                    }
                    break;
                }
                case "DlgPincode403":
                    // A refused pincode only clears paymentStarted when the extras carry the
                    // PROVISIONAL key, which the payment paths put there. Null extras are
                    // tolerated here.
                    if (dlgGetExtras != null && dlgGetExtras.containsKey("PROVISIONAL")) {
                        paymentStarted = false;
                    }
                    break;

                case "DlgConfirmReopenOrder":
                case "DlgManagerReopenOrder":
                {
                    int useMode = mWorkspace.mode();
                    // Modes 1 and 3 use the logout switch below, and mode 2 opens a new order with
                    // 0 guests. Any other mode does nothing when a reopen is declined.
                    if (useMode == 1 || useMode == 3) {
                        // Result 1 starts a delayed logout and then falls through to case 2, which
                        // also returns to the tables overview. Result 0 logs out at once. Any
                        // other value does nothing.
                        switch(shouldAutoLogout()) {

                            case 0:
                                mNavController.logout(true, null);
                                break;

                            case 1:
                                mNavController.startDelayedLogout(null);
                                // proceed with returning to the tables overview.

                            case 2:
                                onWorkspaceActionDone("CancelOrder", null);
                                break;
                        }
                    } else if (useMode == 2) {
                        newOrder(mWorkspace.area(), 0, dlgGetExtras);
                    }
                    break;
                }

                case "DlgFindRelation":
                {
                    // Declining clears the relation by sending an empty id. No tag or extras are
                    // attached to this action.
                    mActionFactory.get(OrderAction.class).setRelation(mWorkspace.orderId(), "").execAsync();
                    break;
                }

                default:
                    break;
            }
        }
    }

}
