package nl.miribex.mpos.ui;
import android.os.Bundle;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CancellationReason;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.ServiceLevel;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.zalteto.epos.services.utils.ServicesUtils;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;
import io.reactivex.Observable;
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
import nl.miribex.mpos.data.GenericDialogChoice;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.common.SelectOrderRxDialog;
import nl.miribex.mpos.ui.eft.EFTPaymentDialog;
import nl.miribex.mpos.utils.OrderUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base presenter for workspace screens. Rx flows started here are tied to composite, so disposing
 * it ends any flow that is still waiting on a dialog or a service call.
 */
public abstract class WorkspacePresenter extends FragmentPresenter {

    /**
     * Snapshot of the in-use service levels from one OrderData, with the selected level's index
     * within that filtered list.
     */
    private static class ServiceLevelInfo {
        final List<ServiceLevel> usedLevels;
        final UUID selectedLevelId;
        final int selectedLevelPosition;

        public ServiceLevelInfo(final OrderData orderData) {
            selectedLevelId = orderData.selectedServiceLevelId();
            usedLevels = new ArrayList<>();
            for (final ServiceLevel level : orderData.serviceLevels())
                if (level.inUse())
                    usedLevels.add(level);
            // The position is looked up in the filtered list, not the full serviceLevels(), so the
            // index matches the rows the selection dialog shows.
            selectedLevelPosition = OrderUtils.selectedServiceLevelPosition(usedLevels, selectedLevelId);
        }

    }

    /**
     * Mutable carrier passed along the print and reprint chains; each step fills in the printer,
     * the pincode or the detail flag and hands the same object on.
     */
    private static class PrintOrderInfo {

        public UUID orderId;
        public boolean choosePrinter;
        public String printerLDN;

        public String pincode;

        public boolean notSansDetail;

        public PrintOrderInfo(UUID orderId, boolean chooseOrderPrinter) {
            this.orderId = orderId;
            this.choosePrinter = chooseOrderPrinter;
            // Defaults are empty strings and false, so a step that does not ask for a printer or
            // pincode still passes non-null values to the service.
            printerLDN = "";
            pincode = "";
            notSansDetail = false;
        }

        public PrintOrderInfo setPrinterLDN(String printerLDN) {
            this.printerLDN = printerLDN;
            return this;
        }

        public PrintOrderInfo setPincode(final String pincode) {
            this.pincode = pincode;
            return this;
        }

        public PrintOrderInfo setNotSansDetail(boolean notSansDetail) {
            this.notSansDetail = notSansDetail;
            return this;
        }

    }

    protected final CompositeDisposable composite = new CompositeDisposable();

    protected final Workspace mWorkspace;
    protected final ActionFactory mActionFactory;
    protected final ServicesFactory servicesFactory;

    /**
     * Set only when the EFT top-up dialog is opened from setCashAction.
     */
    private boolean paymentStarted;

    /**
     * Checks run in a fixed order: open price, then extra options, then the right to remove, then
     * the order itself. Each early return opens a dialog and passes what is already known in a
     * Bundle. Quantity and price travel as strings.
     */
    public void orderMenuItem(final MenuItem menuItem, final ProductCapacity productCapacity, final Money quantity,
                              final List<ExtraOptionsItem> extraOptions, final Money inputToPay, final String pincode)
    {
        // The price is asked for before the options, so the options dialog can receive InputToPay.
        if (menuItem.hasAttribute(MenuItem.Attribute.OPENPRICE) && (inputToPay == null)) {
            final Bundle params = new Bundle();
            params.putSerializable("MenuItem", menuItem);
            params.putSerializable("ProductItem", productCapacity);
            params.putString("MenuItemQuantity", quantity.toString());
            getView().showOpenPriceDialog("DlgOpenPrice", menuItem, params);
            return;
        }
        if (menuItem.hasAttribute(MenuItem.Attribute.ITEM) && menuItem.hasAttribute(MenuItem.Attribute.OPTIONS)) {
            if (extraOptions == null) {
                final Bundle params = new Bundle();
                params.putSerializable("MenuItem", menuItem);
                params.putSerializable("ProductItem", productCapacity);
                params.putString("MenuItemQuantity", quantity.toString());
                if (inputToPay != null)
                    params.putString("InputToPay", inputToPay.toString());
                getView().showExtraOptionsDialog("DlgExtraOptionsSet", menuItem, params);
                return;
            }
        }
        // A negative quantity removes items and needs DELETE_ORDER_POSITION. Any permission value
        // other than NO or ASK_CODE goes straight on to the order.
        if (ObjectUtils.compare(quantity, Money.ZERO) < 0) {
            final Session.PermissionValue permission = mWorkspace.session().permission(Session.Permission.DELETE_ORDER_POSITION);
            switch (permission) {
                case NO:
                    getView().showSnackbarMessage(R.string.msg_insufficient_rights);
                    return;
                case ASK_CODE:
                    // With ASK_CODE, any non-empty pincode counts as already entered. The bundle
                    // also holds the chosen extra options, so they are not asked for again.
                    if (StringUtils.isEmpty(pincode)) {
                        final Bundle params = new Bundle();
                        params.putSerializable("MenuItem", menuItem);
                        params.putSerializable("ProductItem", productCapacity);
                        params.putString("MenuItemQuantity", quantity.toString());
                        params.putSerializable("ExtraOptions", (Serializable) extraOptions);
                        if (inputToPay != null)
                            params.putString("InputToPay", inputToPay.toString());
                        getView().showPincodeDialog("DlgManagerChangeAmount", params);
                        return;
                    }
                    break;
            }
        }
        // Only ITEM entries place an order; other menu items end here without an action.
        if (menuItem.hasAttribute(MenuItem.Attribute.ITEM)) {
            final UUID orderId = mWorkspace.orderId();
            if (menuItem.hasAttribute(MenuItem.Attribute.FRENCH_MENU)) {
                // French menu items go through their own flow, and extraOptions is not passed on.
                frenchMenuCreateFlow(orderId, menuItem, productCapacity, quantity, null, pincode);
            }
            else {
                // The tag and extras let the result handler tell which menu item and capacity this
                // order was for.
                mActionFactory.get(OrderAction.class)
                        .orderAnItem(orderId, menuItem, quantity, extraOptions, inputToPay, pincode)
                        .setTag("OrderMenuItem")
                        .setExtra("MenuItem", menuItem)
                        .setExtra("ProductItem", productCapacity)
                        .execParallel();
            }
        }
    }
    public void orderMenuItemWithOptions(final MenuItem menuItem, final ProductCapacity selectedCapacity)
    {
        final Bundle params = new Bundle();
        params.putSerializable("MenuItem", menuItem);
        params.putSerializable("ProductItem", selectedCapacity);
        getView().showMenuItemOptionsDialog("DlgMenuItemCount", menuItem, params);
    }

    /**
     * Acts only when an order is selected and the workspace mode is 2 or 3. With askConfirm the
     * confirm dialog is shown first, and nothing is committed yet.
     */
    public void parkOrder(final boolean askConfirm) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            final int mode = mWorkspace.mode();
            if ((mode == 2) || (mode == 3)) {
                if (askConfirm) {
                    getView().showConfirmDialog("DlgConfirmPark",
                            R.string.common_confirm_title, R.string.menu_dialog_confirm_park_message, null);
                } else {
                    final OrderData orderData = orderSel.data();
                    // Both branches use the tag "CommitPark", so one result handler finishes the
                    // park, whichever call ran.
                    if (orderData.attribute(65))
                        internalCommitOrderAction(mWorkspace.orderId(), false, false, "CommitPark", null, false);
                    else
                        mActionFactory.get(AreaAction.class).findArea(mWorkspace.area().id(), mWorkspace.area().parentId())
                                .setTag("CommitPark")
                                .execAsync();
                }
            }
        }
    }

    /**
     * Returns without action if the order has attribute 1 << 4. A zero inputToPay means pay the
     * full amountPayable, so 0 on an order of 12.50 gives amountToPay 12.50. ObjectUtils.compare
     * ranks null below zero, so a null inputToPay keeps amountToPay null. The raw inputToPay is
     * passed next to amountToPay.
     */
    public void payOrder(final AreaItem area, final UUID orderId, final Money inputToPay, final PaymentMethod paymentMethod,
                         final boolean autoCommit, final boolean showConfirm, final boolean showConsolidated)
    {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            final OrderData orderData = orderSel.data();
            if (orderData.attribute(1 << 4))
                return;
            Money amountToPay = inputToPay;
            if (ObjectUtils.compare(inputToPay, Money.ZERO) == 0)
                amountToPay = orderSel.data().amountPayable();
            final String relationId = mWorkspace.order().data().relationId();
            internalPaySelectedOrder(area, orderId, inputToPay, amountToPay, paymentMethod, autoCommit, showConfirm, showConsolidated, relationId, MoneyFactory.fromString("-1"), false);
        }
    }

    /**
     * The subscription is added to composite and removed when it ends. Errors go to handleRxError
     * under the label "Print order".
     */
    public void printOrderFlow(final UUID orderId, final boolean choosePrinter) {
        MaybeConsumers.subscribeAutoDispose(
                Maybe.just(new PrintOrderInfo(orderId, choosePrinter))
                .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                .flatMap(info -> servicesFactory.obtain(OrderService.class)
                        .map(service -> service.printOrder(info.orderId, info.printerLDN))
                        .compose(RxUtils.applyMaybeSchedulers())),
                composite,
                done -> getView().showMessage(R.string.msg_order_reprint_ok),
                throwable -> handleRxError("Print order", throwable)
        );
    }
    public void printReport(final PrintableReport printable, final String pincode) {
        mActionFactory.get(LoginAction.class).printReport(printable.getID(), pincode)
                .setTag("PrintReport")
                .execAsync();
    }
    /**
     * Always starts with choosePrinter false.
     */
    public void printPaymentReceipt(final UUID orderId, final OrderItem orderItem) {
        MaybeConsumers.subscribeAutoDispose(
                Maybe.just(new PrintOrderInfo(orderId, false))
                        .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                        .flatMap(info -> servicesFactory.obtain(OrderService.class)
                                .map(service -> service.printPaymentReceipt(info.orderId, orderItem))
                                .compose(RxUtils.applyMaybeSchedulers())),
                composite,
                done -> getView().showMessage(R.string.msg_order_reprint_ok),
                throwable -> handleRxError("Print payment receipt", throwable)
        );
    }

    /**
     * With an order that has attribute 67, it prints that order, asking for confirmation first
     * when attribute 65 is set. Without one, it falls back to the closed-order reprint with
     * NONE_ID, and the simplified choice is allowed.
     */
    public void printWorkspaceOrder(final UUID orderId, final boolean printOnOrderPrinter) {
        final SelectableOrderData sel = mWorkspace.order();
        if ((sel != null) && sel.data().attribute(67)) {
            final OrderData data = sel.data();
            if (data.attribute(65)) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean("ChoosePrinter", printOnOrderPrinter);
                mView.showConfirmDialog("DlgConfirmCommitPrint", R.string.menu_dialog_confirm_order_title, R.string.menu_dialog_confirm_order_message, bundle);
            } else {
                printOrderFlow(orderId, printOnOrderPrinter);
            }
        } else {
            reprintClosedOrderFlow(ServicesUtils.NONE_ID, printOnOrderPrinter, true);
        }
    }
    public void removeServiceLevels(final UUID orderId) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            final OrderData orderData = orderSel.data();
            if (orderData.attribute(1)) {
                mActionFactory.get(OrderAction.class).removeServiceLevels(orderId)
                        .setTag("RemoveServiceLevels")
                        .execAsync();
            }
        }
    }

    /**
     * Entry point that is called again with more data: the order chosen in the select dialog, or
     * the reason. NO permission is checked first and blocks every path. When the workspace holds
     * an order, the reopen goes through internalCancelOrder.
     */
    public void reopenClosedOrder(final UUID orderId, final boolean askConfirm, final String pincode, final String reason) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (mWorkspace.session().permission(Session.Permission.REOPEN_ORDER) == Session.PermissionValue.NO)
            getView().showSnackbarMessage(R.string.msg_permission_no_reopen_order);
        else if (orderSel != null) {
            final OrderData orderData = orderSel.data();
            if (orderData.attribute(67))
                getView().showMessage(R.string.msg_warning_reopen_order_when_other_not_empty);
            else {
                if (orderId != null) {
                    final Bundle args = new Bundle();
                    args.putSerializable("SelOrderId", orderId);
                    args.putBoolean("ShowConfirm", askConfirm);
                    internalCancelOrder(false, R.id.menu_app_reopen_order, args);
                } else
                    internalCancelOrder(false, R.id.menu_app_reopen_order, null);
            }
        } else {
            if (orderId == null) {
                MaybeConsumers.subscribeAutoDispose(
                        getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().withReopenButton().closedOrdersMode(true)),
                        composite,
                        choice -> reopenClosedOrder(choice.selectedOrderId, askConfirm, null, reason)
                        );
            } else
                if (askConfirm && mWorkspace.session().orderCancellationReasonEnabled())
                    reopenOrderWithReason(orderId);
                else if (askConfirm) {
                    final Bundle args = new Bundle();
                    args.putSerializable("SelOrderId", orderId);
                    getView().showConfirmDialog("DlgConfirmReopenOrder", R.string.common_confirm_title, R.string.orders_confirm_reopen, args);
                } else if ((mWorkspace.session().permission(Session.Permission.REOPEN_ORDER) == Session.PermissionValue.ASK_CODE) && (pincode == null)) {
                    final Bundle args = new Bundle();
                    args.putSerializable("SelOrderId", orderId);
                    args.putSerializable("ReopenOrderReason", reason);
                    getView().showPincodeDialog("DlgManagerReopenOrder", args);
                } else
                    mActionFactory.get(OrderAction.class).reopenOrder(orderId, pincode, reason)
                            .setTag("ReopenOrder")
                            .execAsync();
        }
    }

    /**
     * Uses the reasons cached in the workspace first. Maybe.fromCallable completes empty on null,
     * and only then does the deferred call fetch them and store them for later use. An empty but
     * non-null list counts as cached and is not fetched again.
     */
    private Maybe<String> getCancellationReasonRxFlow() {
        return
                Maybe.fromCallable(mWorkspace::cancellationReasons)
                        .switchIfEmpty(
                                Maybe.defer(() ->
                                        servicesFactory.obtain(OrderService.class)
                                                .map(OrderService::getCancellationReasons)
                                                .compose(RxUtils.applyMaybeSchedulers())
                                                .doOnSuccess(cancellationReasons -> mWorkspace.updateBuilder().cancellationReasons(cancellationReasons).update())
                                )
                        )
                        .flatMap(cancellationReasons -> {
                            final List<GenericDialogChoice<String>> options = new ArrayList<>();
                            for (CancellationReason reason : cancellationReasons)
                                options.add(new GenericDialogChoice<>(reason.label(), reason.type(), true));
                            return getView().showCancellationReasonDialog(options);
                        }).map(result -> (String) result.option);
    }
    private void reopenOrderWithReason(final UUID orderId) {
        MaybeConsumers.subscribeAutoDispose(
                getCancellationReasonRxFlow(),
                composite, cancellationReason -> reopenClosedOrder(orderId, false, null, cancellationReason),
                throwable -> handleRxError("Set reopen order reason", throwable)
                );
    }
    /**
     * doOnComplete fires only when the permission filter drops the item, because a value that
     * passes is emitted as success. An empty orderId opens the order picker, where a long tap asks
     * for the printer. On the first error, retry(1) runs the pincode step and the reprint once
     * more. A second error goes to handleRxError.
     */
    public void reprintClosedOrderFlow(final UUID orderId, final boolean choosePrinter, final boolean simplifiedAllowed) {
        MaybeConsumers.subscribeAutoDispose(
                Maybe.just(new PrintOrderInfo(orderId, choosePrinter))
                        .filter(info -> mWorkspace.session().permission(Session.Permission.REPRINT_ORDER) != Session.PermissionValue.NO)
                        .doOnComplete(() -> getView().showSnackbarMessage(R.string.msg_permission_no_reprint_order))
                        .flatMap(info -> {
                            if (ServicesUtils.isEmptyUUID(info.orderId)) {
                                return getView()
                                        .showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().withReprintButton(true).closedOrdersMode(false))
                                        .map(dialogResults -> new PrintOrderInfo(dialogResults.selectedOrderId, dialogResults.longTap));
                            } else
                                return Maybe.just(info);
                        }).flatMap(info -> rxAskPrintNotSansDetail(info, simplifiedAllowed))
                        .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                        .flatMap(info -> rxReprintOrderAskPincode(info)
                                .flatMap(pinInfo -> servicesFactory.obtain(OrderService.class)
                                        .map(service -> service.reprintOrder(pinInfo.orderId, pinInfo.printerLDN, pinInfo.pincode, pinInfo.notSansDetail))
                                        .compose(RxUtils.applyMaybeSchedulers())
                                ).retry(1L)
                        ),
                composite,
                result -> afterReprintAction(),
                throwable -> handleRxError("Reprint closed order", throwable)
                );
    }
    /**
     * Only TABLE or POS areas are handled; other area types do nothing. The chosen order is always
     * sent with choosePrinter true.
     */
    public void reprintClosedOrderOnTableFlow(final AreaItem area) {
        if (area.hasAnyType(AreaItem.Type.TABLE, AreaItem.Type.POS)) {
            MaybeConsumers.subscribeAutoDispose(
                    Maybe.just(area)
                            .filter(item -> mWorkspace.session().permission(Session.Permission.REPRINT_ORDER) != Session.PermissionValue.NO)
                            .doOnComplete(() -> getView().showSnackbarMessage(R.string.msg_permission_no_reprint_order))
                            .flatMap(item ->
                                    getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(area).closedOrdersMode(false))
                                            .map(choice -> new PrintOrderInfo(choice.selectedOrderId, true))
                            ).flatMap(info -> rxAskPrintNotSansDetail(info, true))
                            .flatMap(selectedInfo -> rxSelectPrinter(selectedInfo))
                            .flatMap(info -> rxReprintOrderAskPincode(info)
                                    .flatMap(pinInfo -> servicesFactory.obtain(OrderService.class)
                                            .map(service -> service.reprintOrder(pinInfo.orderId, pinInfo.printerLDN, pinInfo.pincode, pinInfo.notSansDetail))
                                            .compose(RxUtils.applyMaybeSchedulers())
                                    ).retry(1L)
                            ),
                    composite,
                    result -> afterReprintAction(),
                    throwable -> handleRxError("Reprint area order", throwable)
                    );
        }
    }

    /**
     * The workspace is updated before updateUI and handleNextClientAction, so both see the newly
     * opened order data.
     */
    public void requeryOrderDataFlow() {
        MaybeConsumers.subscribeAutoDispose(
                servicesFactory.obtain(OrderService.class)
                        .map(service -> service.openOrder(mWorkspace.area().id(), mWorkspace.orderId(), false))
                        .compose(RxUtils.applyMaybeSchedulers()),
                composite,
                orderData -> {
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);
                    handleNextClientAction();
                },
                throwable -> handleRxError("Re-query current order", throwable)
        );
    }
    public void requeryPaymentData() {
        internalRequeryPaymentData(null);
    }

    /**
     * A null list clears the extra selection locally, without a server call.
     */
    public void requestOrderSelection(final UUID pickId, final List<OrderItemSelection> items) {
        if (items != null)
            mActionFactory.get(OrderAction.class).requestOrderSelection(pickId, items)
                    .setTag("RequestOrderSel")
                    .execAsync();
        else {
            mWorkspace.updateBuilder().extraOrderSelection(null).update();
            getView().updateUI(mWorkspace);
        }
    }
    public void requestPaymentMethods(final UUID pickId) {
        mActionFactory.get(PaymentAction.class).getPaymentMethods(pickId)
                .setTag("RequestPaymentMethods")
                .execAsync();
    }
    public void requestProductCapacity(final int mode, final int flags) {
        mActionFactory.get(MenuAction.class).getProductCapacity(mode, flags)
                .setTag("RequestCapacity")
                .execAsync();
    }

    /**
     * Works from the order data already in the workspace. It completes empty when no order is
     * selected. toList always emits, so an order with no in-use levels still opens the dialog with
     * an empty list.
     */
    public Maybe<OrderData> selectServiceLevel(final UUID pickId) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            return Observable.fromIterable(orderSel.data().serviceLevels())
                    .filter(ServiceLevel::inUse).toList().toMaybe()
                    .flatMap(serviceLevels -> {
                        final UUID selectedLevelId = orderSel.data().selectedServiceLevelId();
                        final int selectedLevelPosition = OrderUtils.selectedServiceLevelPosition(serviceLevels, selectedLevelId);
                        return getView().showSelectServiceLevelDialog(serviceLevels, selectedLevelPosition);
                    })
                    .flatMap(selectedLevel ->
                        servicesFactory.obtain(OrderService.class)
                                .map(service -> service.selectServiceLevel(pickId, selectedLevel.id()))
                                .compose(RxUtils.applyMaybeSchedulers())
                    );
        }
        else
            return Maybe.empty();
    }
    /**
     * Unlike the overload above, this one first reopens the order from the server, then shows its
     * in-use levels.
     */
    public Maybe<OrderData> selectServiceLevel(final UUID areaId, final UUID pickId) {
        return servicesFactory.obtain(OrderService.class)
                .map(service -> service.openOrder(areaId, pickId, false))
                .map(ServiceLevelInfo::new)
                .compose(RxUtils.applyMaybeSchedulers())
                .flatMap(serviceLevelInfo -> {
                    return getView().showSelectServiceLevelDialog(serviceLevelInfo.usedLevels, serviceLevelInfo.selectedLevelPosition);
                })
                .flatMap(selectedLevel ->
                    servicesFactory.obtain(OrderService.class)
                            .map(service -> service.selectServiceLevel(pickId, selectedLevel.id()))
                            .compose(RxUtils.applyMaybeSchedulers())
                );
    }

    /**
     * Requires a selected order. NO blocks, a null action opens the list of cash actions, and
     * ASK_CODE with a null pincode asks for the code first.
     */
    public void setCashAction(final CashAction action, final String pincode) {
        final SelectableOrderData orderSel = mWorkspace.order();
        if (orderSel != null) {
            if (mWorkspace.session().permission(Session.Permission.CASH_ACTIONS) == Session.PermissionValue.NO)
                getView().showSnackbarMessage(R.string.msg_permission_no_cash_actions);
            else if (action == null)
                getView().showCashActionsDialog("DlgCashActions");
            else if ((pincode == null) && (mWorkspace.session().permission(Session.Permission.CASH_ACTIONS) == Session.PermissionValue.ASK_CODE)) {
                final Bundle params = new Bundle();
                params.putSerializable("CashAction", action);
                getView().showPincodeDialog("DlgManagerCashAction", params);
            } else {
                // Type 2 runs through the EFT dialog with the TOP_UP function rather than through
                // PaymentAction. The pincode is passed on so it is not asked for again.
                if  (action.type == 2) {
                    paymentStarted = true;
                    final Bundle params = new Bundle();
                    params.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.TOP_UP);
                    params.putSerializable("CashAction", action);
                    params.putString("Pincode", pincode);
                    getView().showEFTPaymentDialog("DlgEFTXafax", mWorkspace.orderId(), params);
                } else
                    mActionFactory.get(PaymentAction.class).setCashAction(action, pincode)
                            .setTag("CashAction")
                            .execAsync();
            }
        }
    }

}
