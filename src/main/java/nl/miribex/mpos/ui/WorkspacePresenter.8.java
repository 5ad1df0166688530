package nl.miribex.mpos.ui;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.clientaction.GotoScreenClientAction;
import com.zalteto.epos.services.clientaction.StartPaymentClientAction;
import com.zalteto.epos.services.clientaction.SwipeCardClientAction;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.Formatter;
import com.zalteto.epos.services.utils.RxUtils;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.GenericDialogChoice;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.eft.EFTPaymentDialog;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.ui.payment.PaymentFragment;

public abstract class WorkspacePresenter extends FragmentPresenter {

    protected final CompositeDisposable composite = new CompositeDisposable();
    private final CompositeDisposable onDestroyComposite = new CompositeDisposable();
    protected final ServicesFactory servicesFactory;
    protected final NavigationController mNavController;
    protected final ActionFactory mActionFactory;
    protected final Bus mEventBus;
    protected final Workspace mWorkspace;

    private boolean paymentStarted, canDetectOrientation = true;
    private String customerName;
    protected boolean ignoreScanEvents = false;

    private static class PrintOrderInfo {
        public UUID orderId;
        public boolean choosePrinter;
        public String printerLDN;
        public String pincode;
        public boolean notSansDetail;

        public PrintOrderInfo(UUID orderId, boolean choosePrinter) {
            this.orderId = orderId;
            this.choosePrinter = choosePrinter;
            // Defaults are empty strings rather than null, so later steps can read them before the
            // optional dialogs have run.
            printerLDN = "";
            pincode = "";
            notSansDetail = false;
        }

        public PrintOrderInfo setPrinterLDN(String value) {
            printerLDN = value;
            return this;
        }

        public PrintOrderInfo setPincode(String value) {
            pincode = value;
            return this;
        }

        public PrintOrderInfo setNotSansDetail(boolean value) {
            notSansDetail = value;
            return this;
        }
    }

    //
    // ---------------------------------------------------------------------------------------------
    // Privates
    // ---------------------------------------------------------------------------------------------
    //
    private Maybe<PrintOrderInfo> rxReprintOrderAskPincode(PrintOrderInfo info) {

        if (mWorkspace.session().permission(Session.Permission.REPRINT_ORDER) == Session.PermissionValue.ASK_CODE) {
            // Any choice other than POSITIVE is filtered out, so the chain completes empty and no
            // reprint follows.
            return getView().showPincodeRxDialog()
                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE)
                .map(retValue -> {
                    info.setPincode(retValue.stringValue);
                    return info;
                });
        }
        // Without ASK_CODE, the pincode keeps the empty default from the constructor.
        return Maybe.just(info);
    }

    private Maybe<PrintOrderInfo> rxSelectPrinter(PrintOrderInfo info) {

        if (info.choosePrinter) {
            return servicesFactory.obtain(OrderService.class)
                .map(OrderService::getPrinters)
                .compose(RxUtils.applyMaybeSchedulers())
                .flatMap(printers -> {
                    // With no printers, an empty LDN is stored. With exactly one printer, it is
                    // chosen without asking. The dialog appears only when there are two or more.
                    if (printers.size() == 0) {
                        return Maybe.just("");
                    } else if (printers.size() == 1) {
                        return Maybe.just(printers.get(0).ldn);
                    } else {
                        // Cancelling the printer dialog leaves the Maybe empty, which stops the
                        // reprint chain.
                        return getView().showSelectPrinterDialog(printers)
                            .map(printer -> printer.ldn);
                    }
                })
                .map(info::setPrinterLDN);
        }
        return Maybe.just(info);
    }

    private Maybe<PrintOrderInfo> rxAskPrintNotSansDetail(PrintOrderInfo info, boolean simplifiedAllowed) {

        if (simplifiedAllowed && mWorkspace.session().isSimplifiedTicketEnabled()) {
            List<GenericDialogChoice<String>> options = new ArrayList<>();
            options.add(new GenericDialogChoice<>(getView().getString(R.string.dialog_select_reprint_mode_normal), "NORMAL"));
            options.add(new GenericDialogChoice<>(getView().getString(R.string.dialog_select_reprint_mode_notsansdetail), "NOTSANSDETAIL"));
            return getView().showNotSansDetailChoiceDialog(options)
                .map(choice -> {
                    // Only the NOTSANSDETAIL option changes the flag. Any other choice keeps the
                    // default of false.
                    if (choice.option.equals("NOTSANSDETAIL")) {
                        info.setNotSansDetail(true);
                    }
                    return info;
                });
        }
        return Maybe.just(info);
    }

    public void getTipAmount(Bundle data, Money overPay, Money amountPayable) {

        Formatter formatter = mWorkspace.formatter();
        String opStr = formatter.getCurrencySymbol() + formatter.format(overPay);
        List<GenericDialogChoice<String>> options = new ArrayList<>();
        options.add(new GenericDialogChoice<>(String.format(getView().getString(R.string.tipping_choice_change), opStr), "CHANGE"));
        options.add(new GenericDialogChoice<>(String.format(getView().getString(R.string.tipping_choice_tip), opStr), "TIP"));
        options.add(new GenericDialogChoice<>(getView().getString(R.string.tipping_choice_custom), "CUSTOM"));
        if (keepOrderOpenAfterExcessPaymentPermissionEnabled()) {
            options.add(new GenericDialogChoice<>(String.format(getView().getString(R.string.tipping_choice_provisional)), "PROVISIONAL"));
        }
        // This subscription is added to composite, so clearing composite also drops a pending tip
        // dialog.
        MaybeConsumers.subscribeAutoDispose(getView().showTipChoiceDialog(options)
            .flatMap(tipChoice -> {
                switch (tipChoice.option) {
                    case "TIP":
                        return Maybe.just(overPay);
                    case "CHANGE":
                        return Maybe.just(Money.ZERO);
                    case "PROVISIONAL":
                        // -1 marks a provisional payment. Further down, any negative result is
                        // treated as provisional, including a negative amount from the custom
                        // dialog.
                        return Maybe.just(MoneyFactory.fromDouble(-1));
                    default:
                        // CUSTOM and any unrecognised option both fall through to the amount
                        // dialog.
                        return getView().showTipAmountDialog(amountPayable, overPay);
                }
            }), composite,
            result -> {
                Money tip = result;
                // The bundle must carry these keys, which the caller fills in before the tip
                // dialog is shown.
                AreaItem area = (AreaItem)getSerializable(data, "SelArea");
                UUID orderId = (UUID)getSerializable(data, "SelOrderId");
                Money inputValue = getMoney(data, "InputToPay");
                Money amountToPay = getMoney(data, "AmountToPay");
                PaymentMethod method = (PaymentMethod)getSerializable(data, "PaymentMethod");
                boolean autoCommit = getBoolean(data, "AutoCommit");
                boolean showConfirm = getBoolean(data, "ShowConfirm");
                boolean showConsolidated = getBoolean(data, "ShowConsolidated");
                String relationId = getString(data, "RelationId");
                // A provisional payment still passes a tip, but that tip is zero.
                if (result.compareTo(Money.ZERO) < 0) {
                    tip = Money.ZERO; // If provisional id is -1; you still need a zero tip amount
                }
                // The provisional flag is read from the original result, not from tip, because tip
                // has already been forced to zero for a negative result.
                boolean provisional = result.compareTo(Money.ZERO) < 0;
                internalPaySelectedOrder(area, orderId, inputValue, amountToPay, method, autoCommit, showConfirm, showConsolidated, relationId, tip, provisional);
            });
    }

    public void customerAccountPayment(UUID orderId, PaymentMethod method, String relationId, Bundle extra) {
        UUID defCAS = ServicesUtils.toUuid(800L);
        MaybeConsumers.subscribeAutoDispose(Maybe.just(relationId != null)
            .flatMap(hasRel -> {
                if (hasRel == true) {
                    return Maybe.just(relationId);
                }
                return getView().showFindRelationRxDialog(defCAS, false, method, true)
                    .map(Relation::reservationId)
                    .doOnSubscribe(disposable -> ignoreScanEvents = true)
                    .doFinally(() -> ignoreScanEvents = false)
                    .flatMap(relID -> servicesFactory.obtain(OrderService.class)
                    .map(service -> service.setRelation(orderId, relID))
                    .compose(RxUtils.applyMaybeSchedulers())
                    .map(orderData -> {
                        customerName = orderData.relation();
                        return relID;
                    }));
                })
            .flatMap(relID -> {
                return getView().showConfirmRxYesNoDialog(R.string.common_confirm_title,
                    String.format(getView().getString(R.string.dialog_payment_confirmation_with_customer_account),
                    Objects.nonNull(customerName) ? customerName : mWorkspace.order().data().relation()))
                    .flatMap(rxDialogChoice -> {
                        if (rxDialogChoice == RxDialogChoice.POSITIVE) {
                            return Maybe.just(relID);
                        } else {
                            // Declining clears the stored name, so the next confirmation falls
                            // back to the order's own relation. A decline ends the chain without
                            // calling either callback.
                            customerName = null;
                            return Maybe.empty();
                        }
                    });
            })
            .flatMap(relID -> servicesFactory.obtain(OrderService.class)
                .map(service -> service.setRelation(orderId, relID))
                .compose(RxUtils.applyMaybeSchedulers())
                .map(orderData -> {
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);
                    return relID;
                }))
            .flatMap(relID -> servicesFactory.obtain(PaymentService.class)
                .map(service -> {
                    getView().showSnackbarMessage(R.string.customer_account_please_wait);
                        return service.customerAccountExists(relID);
                })
                .compose(RxUtils.applyMaybeSchedulers())
                .map(exists -> {
                    if (!exists) {
                        String name = mWorkspace.order().data().relation();
                        getView().showSnackbarMessage(R.string.customer_accounts_no_account, name);
                    }
                    return exists;
                })
                .filter(exists -> exists)
                .map(exists -> relID)),
            composite,
            relID -> {
                // paymentStarted is set only after every step has succeeded, just before the EFT
                // dialog opens.
                paymentStarted = true;
                extra.putSerializable("EFTFunction", EFTPaymentDialog.EFTFunctions.PAYMENT);
                getView().showEFTPaymentDialog("DlgEFTPayment", mWorkspace.orderId(), extra);
            },
            th -> handleRxError("Pay on account", th));
    }

    protected void updateOrderData(OrderData orderData) {

        mWorkspace.updateBuilder().orderData(orderData).update();
        getView().updateUI(mWorkspace);
    }

    private void internalSetDiscount(List<OrderItemSelection> selection, Discount discount) {

        // Get order info
        SelectableOrderData order = mWorkspace.order();
        if (discount.isEditable()) {

            // Make sure the discount specifies the correct initial/actual state
            Discount actual = internalGetActualDiscount(order, selection);
            Money max = internalGetMaxDiscount(order);
            // The current discount on the selection overrides the chosen value, so the dialog
            // opens with the state already applied.
            if (actual != null) {
                discount = discount.newBuilder().value(actual.value(), actual.isPercent()).build();
            }
            // A fixed amount is offered only for a null or single-item selection. With two or more
            // items, the discount is limited to a percentage.
            boolean percentOnly = selection != null && selection.size() > 1;
            Bundle extra = new Bundle();
            // Bundle needs a Serializable, so the selection has to be an ArrayList or null. Any
            // other List type fails this cast.
            extra.putSerializable("OrderSelection", (ArrayList)selection);
            extra.putSerializable("SelDiscount", discount);
            getView().showDiscountDialog("DlgSetDiscount", discount, max, percentOnly, extra);
        }
        else {
            // A non-editable discount is applied at once, with no dialog and no extras.
            setDiscount(selection, discount, null);
        }
    }

    private void internalSplitOrder(int numberOfPersons, boolean loadNewOrder, Bundle extra) {

        UUID areaId = mWorkspace.area().id();
        UUID orderId = mWorkspace.orderId();
        List<OrderItemSelection> selection = mWorkspace.order().selection();
        // A new bundle is created so the puts below work when the caller passes null.
        if (extra == null) extra = new Bundle();
        // When attribute 65 is set, the order is committed first under the tag CommitBeforeSplit,
        // and the person count travels in the extras. Otherwise the order is moved directly under
        // SplitToPay.
        if (mWorkspace.order().data().attribute(65)) {
            extra.putInt("NumberOfPerson", numberOfPersons);
            internalCommitOrderAction(orderId, false, false, "CommitBeforeSplit", extra, false);
        }
        else {
            extra.putString("SelActionTag", "SplitToPay");
            mActionFactory.get(OrderAction.class).moveOrder(areaId, orderId, areaId, numberOfPersons, selection, loadNewOrder, null)
                .setTag("SplitToPay")
                .setExtras(extra)
                .execAsync();
        }
    }

    private void internalRequeryPaymentData(Bundle extra) {
        mActionFactory.get(OrderAction.class)
            .openOrder(mWorkspace.area().id(), mWorkspace.orderId(), getBoolean(extra, "ShowConsolidated"))
            .setExtras(extra)
            .setTag("RequeryPayment")
            .execAsync();
    }

    private void refreshMenu(UUID menuId) {
        // Only layouts 1 and 3 reload the menu, and they differ only in the second argument. Any
        // other layout does nothing and shows no message.
        switch (mWorkspace.settings().getMenuLayout()) {
            case 1:
                mActionFactory.get(MenuAction.class).getMenuTree(menuId, false, true, false).execAsync();
                mView.showMessage(R.string.menu_msg_reload_started);
                break;
            case 3:
                mActionFactory.get(MenuAction.class).getMenuTree(menuId, true, true, false).execAsync();
                mView.showMessage(R.string.menu_msg_reload_started);
                break;
        }
    }

    protected CompositeDisposable disposeOnPause() {
        return composite;
    }

    protected CompositeDisposable disposeOnDestroy() {
        return onDestroyComposite;
    }

    protected String getReturnScreen() {
        return "default";
    }

    //
    // Shows a message on denied rights, otherwise posts the error on the event bus
    //
    protected void handleRxError(String label, Throwable throwable) {
        Log.e("RxFlow", throwable.getClass().getSimpleName());
        throwable.printStackTrace();
        // Only a service error with DENY status turns into a snackbar. Every other throwable,
        // including non-service ones, is posted on the bus with its label.
        if (throwable instanceof ServiceLayerException
                && ((ServiceLayerException) throwable).errorInfo().errorStatus() == ErrorStatus.DENY) {
            getView().showSnackbarMessage(R.string.msg_insufficient_rights);
        } else {
            mEventBus.post(new ResponseErrorEvent(label, throwable));
        }
    }

    //
    // Exec the next client action as described by the WorkSpaceScreen model
    //
    protected void handleNextClientAction() {
        //
        // Get the next action to execute
        //
        ClientAction action = mWorkspace.nextClientAction();
        if (action == null) return;
        //
        // Execute the action
        //
        switch (action.getId()) {
        case GOTO_SCREEN:
            GotoScreenClientAction.Destination dest = ((GotoScreenClientAction)action).getDestination();
                Fragment fragment = getView().getScreenFragment();
                // The payment screen is pushed only if it is not already showing. Other
                // destinations are ignored.
                if (dest == GotoScreenClientAction.Destination.PAYMENT_SCREEN && !(fragment instanceof PaymentFragment)) {
                    mNavController.goToPaymentScreen(mWorkspace);
                }
            break;
        case START_PAYMENT:
            StartPaymentClientAction act = (StartPaymentClientAction)action;
            payOrder(mWorkspace.area(), mWorkspace.orderId(), act.amountToPay(), act.method(), true, false, false);
            break;
        case LOYALTY_REQUERY_ORDER:
            SelectableOrderData ord = mWorkspace.order();
            // With no order loaded, the requery is skipped. An order whose payment has started
            // reloads its payment data instead of its order data.
            if (ord != null) {
                if (ord.data().isPaymentStarted()) {
                    requeryPaymentData();
                }
                else {
                    requeryOrderDataFlow();
                }
            }
            break;
        case LOYALTY_CLIENT_INFO:
            mActionFactory.get(PaymentAction.class).getClientInfo("<card>").setTag("ClientInfo").execAsync();
            break;
        case LOYALTY_SWIPE_CARD:
            SwipeCardClientAction a = (SwipeCardClientAction)action;
            String message = a.getTextMessage();
            int dialogId = a.getDialogId();
            int dismissActionId = a.getDismissActionId();
            getView().showCardSwipeDialog(message, dialogId, dismissActionId);
            break;
        }
    }

    //
    // Reopen the order when the device is turned around
    //
    protected void orientationChange(int orientation, int threshold) {

        // While any task is running, the turn is ignored without clearing the flag, so a later
        // reading can still trigger the reopen.
        if (mActionFactory.hasAnyRunningTask()) {
            return;
        }

        // This matches only inside an open window around 180. For example, a threshold of 30
        // accepts 150 < orientation < 210, and both ends are excluded.
        if (orientation > (180 - threshold) && orientation < (threshold + 180)) {
            if (canDetectOrientation) {
                // The flag is cleared before the order is opened, and nothing here sets it back to
                // true. So only the first detection in the window reopens the order.
                canDetectOrientation = false;
                mActionFactory.get(OrderAction.class)
                    .openOrder(mWorkspace.area().id(), mWorkspace.orderId(), true)
                    .setTag("OpenOrderToShow")
                    .setExtra("SelArea", mWorkspace.area())
                    .execAsync();
            }
        }
    }
}
