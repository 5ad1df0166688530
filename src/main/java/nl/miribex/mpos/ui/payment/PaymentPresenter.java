/*
 * Drives the payment screen by turning taps on payment methods, the numeric keypad, order-item
 * menus and toolbar items into inherited workspace operations such as payOrder, closeOrder or
 * deletePayment. onActionClick gates each tap on the order's flags and on running tasks before
 * acting. Results of workspace actions arrive in onWorkspaceActionDone as a tag string and a
 * bundle, and mostly lead to navigation or a follow-up payment or commit. Both paths read the
 * shared Workspace for the current order, area, mode and flags. The handler's queued work and the
 * orientation listener are active only between onResume and onPause.
 */
package nl.miribex.mpos.ui.payment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.utils.RxUtils;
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
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.utils.UiUtils;

/**
 * One instance is shared per graph, so mHandler and its queue persist across pause and resume, and
 * onPause has to clear that queue.
 */
@Singleton
public class PaymentPresenter extends WorkspacePresenter implements OnActionClickListener {
    /**
     * Tag of the confirm dialog shown when going back from a read-only order in mode 2 or 3.
     * onDialogResult matches on it.
     */
    private static final String DIALOG_CONFIRM_GO_BACK_READONLY_POS = "DlgConfirmGoBackReadonlyPos";
    /**
     * The no-argument Handler binds to the looper of the constructing thread. It is used only to
     * defer the payment-method request in onResume.
     */
    private final Handler mHandler = new Handler();
    private final NavigationController mNavController;

    @Inject
    public PaymentPresenter(PaymentView view, NavigationController nc,
                            ActionFactory actionFactory, ServicesFactory servicesFactory,
                            Bus bus, Workspace workspace) {
        super(view, nc, actionFactory, servicesFactory, bus, workspace);
        mNavController = nc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle arguments) {
        super.onCreate(savedInstanceState, arguments);

        PaymentView view = getView();
        // State is restored before updateUI, so the first render uses the restored view state.
        if (savedInstanceState != null) {
            view.onRestoreState(savedInstanceState);
        }

        view.updateUI(mWorkspace);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting defers the check until resume has finished. If onPause runs first,
        // removeCallbacksAndMessages drops it and no request is made.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // request the payment methods if they are not loaded yet
                if (mWorkspace.paymentMethods() == null) {
                    requestPaymentMethods(mWorkspace.orderId());
                }
            }
        });

        // The listener is enabled only in portrait. orientationChange then decides whether to move
        // to the receipt screen.
        if (UiUtils.getOrientation(getView().getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            mOrientationListener.enable();
        }

        handleNextClientAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending callback and message on this handler, including the
        // deferred payment-method request.
        mHandler.removeCallbacksAndMessages(null);
        mOrientationListener.disable();
    }

    @Override
    public void onSaveState(Bundle outState) {
        getView().onSaveState(outState);
    }


    @Override
    public PaymentView getView() {
        // The cast holds because the injected view is a PaymentView, passed to the superclass
        // constructor.
        return (PaymentView) mView;
    }

    @Override
    public boolean onActionClick(int action, int position, int tapCount, Object value) {
        // Closed orders are routed to their own handler before the running-task check, so none of
        // the branches below apply to them.
        if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
            return handleActionClickShowClosedOrder(action, position, tapCount, value);
        }
        //Check the task in progress. Avoid navigation/operations if a task in progress
        if (mActionFactory.hasAnyRunningTask()) {
            getView().showMessage(R.string.msg_task_in_progress);
            return true;
        }
        // single click
        if (tapCount == OnActionClickListener.SHORT_TAP) {
            switch (action) {
                case R.id.action_payment_method: {
                    PaymentMethod paymentMethod = (PaymentMethod) value;
                    if (paymentMethod == null) {
                        // something goes wrong, payment method not found
                        getView().showMessage("Payment method is missed");
                        return true;
                    } else {
                        SelectableOrderData mutableOrder = mWorkspace.order();
                        // A non-cash method is refused once the payment can already be closed,
                        // while cash still goes through. Returning here leaves the keypad input
                        // untouched.
                        if (mutableOrder.data().isPaymentCanBeClosed() && !paymentMethod.hasType(PaymentMethod.Type.CASH)) {
                            getView().showMessage(R.string.msg_warning_nothing_to_pay);
                            return true;
                        }
                        payOrder(mWorkspace.area(), mWorkspace.orderId(), getView().getInputValue(),
                                paymentMethod, paymentMethod.hasType(PaymentMethod.Type.EFT) || paymentMethod.hasType(PaymentMethod.Type.ROOM) ||
                                        mWorkspace.has(Workspace.WorkspaceFlag.BACK_TO_CUSTOMER_ACCOUNTS), true, true);
                    }
                    // C is the same token the clear key sends, so the keypad empties after every
                    // payment attempt that gets this far.
                    getView().updateNumberInput("C");

                    return true;
                }
                case R.id.action_go_back:
                case R.id.action_system_back: {
                    SelectableOrderData mutableOrder = mWorkspace.order();
                    OrderData order = mutableOrder.data();
                    // Orders flagged NO_TURNOVER are backed out with cancelCashAction instead of
                    // the normal back path.
                    if (order.attribute(OrderData.NO_TURNOVER)) {
                        cancelCashAction();
                        return true;
                    }

                    // Read-only orders in modes 3 and 2 ask for confirmation first, and a positive
                    // answer parks the order in onDialogResult.
                    if ((mWorkspace.mode() == 3 ||
                            mWorkspace.mode() == 2) &&
                            order.attribute(OrderData.READ_ONLY)) {
                        getView().showConfirmDialog(DIALOG_CONFIRM_GO_BACK_READONLY_POS, R.string.common_confirm_title,
                                R.string.msg_go_back_readonly_pos_order, null);
                        return true;
                    }

                    // Any remaining back press uses the inherited handling.
                    return super.onActionClick(action, position, tapCount, value);
                }
                case R.id.menu_tender_confirm_order:
                    commitPayment();
                    return true;
                case R.id.menu_tender_close_order:
                    closeOrder(false);
                    return true;
                case R.id.action_remove:
                case R.id.action_print_payment_receipt:
                    // The handler's boolean result is ignored, and the inline menu is removed
                    // either way.
                    handleOrderItemInlineMenuAction(action, value);
                    getView().removeOrderItemInlineMenu();
                    return true;
                case R.id.action_order_item_zone1:
                    handleOrderItemTouchZoneShortAction(action, position, value);
                    return true;
                case R.id.action_order_info:
                    getView().showOrderInfoPopupWindow(UiUtils.formatTitle(mWorkspace));
                    return true;
                case R.id.payment_expand_btn:
                    getView().expandBottomPanel(!getView().isBottomPanelExpanded());
                    return true;
                case R.id.menu_tender_print:
                    printWorkspaceOrder(mWorkspace.orderId(), false);
                    return true;
                case R.id.menu_tender_print_selection:
                    printWorkspaceOrder(mWorkspace.orderId(), true);
                    return true;
                case R.id.calc_key_clear:
                    // Clear, backspace, dot and digit keys are ignored for NO_TURNOVER or
                    // READ_ONLY orders, but they still consume the tap by returning true.
                    if (!(mWorkspace.order().data().attribute(OrderData.NO_TURNOVER)
                            || mWorkspace.order().data().attribute(OrderData.READ_ONLY))) {
                        getView().updateNumberInput("C");
                    }
                    return true;
                case R.id.calc_key_undo:
                    deleteLastPayment(true);
                    return true;
                case R.id.calc_key_back:
                    if (!(mWorkspace.order().data().attribute(OrderData.NO_TURNOVER)
                            || mWorkspace.order().data().attribute(OrderData.READ_ONLY))) {
                        getView().updateNumberInput("<");
                    }
                    return true;
                case R.id.calc_key_dot:
                    if (!(mWorkspace.order().data().attribute(OrderData.NO_TURNOVER)
                            || mWorkspace.order().data().attribute(OrderData.READ_ONLY))) {
                        getView().updateNumberInput(".");
                    }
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
                    if (!(mWorkspace.order().data().attribute(OrderData.NO_TURNOVER)
                            || mWorkspace.order().data().attribute(OrderData.READ_ONLY))) {
                        // value is cast to String, so these keys must send their text as the click
                        // value.
                        getView().updateNumberInput((String) value);
                    }
                    return true;
                case R.id.calc_key_sign:
                    // The sign key goes straight to the number input helper instead of through
                    // updateNumberInput.
                    getView().getNumberInputHelper().addDigit((String) value);
                    return true;
                default:
                    // Short taps that match no case fall through to the inherited handler at the
                    // end of the method.
                    break;
            }
        } else if (tapCount == OnActionClickListener.LONG_TAP) {
            // long tap
            switch (action) {
                case R.id.action_payment_method: {
                    PaymentMethod paymentMethod = (PaymentMethod) value;
                    if (paymentMethod == null) {
                        // something goes wrong, payment method not found
                        getView().showMessage("The payment method is missed");
                    } else {
                        // A long tap pays only with cash, always passing true for the fifth
                        // argument. Other methods do nothing.
                        if (paymentMethod.hasType(PaymentMethod.Type.CASH)) {
                            payOrder(mWorkspace.area(), mWorkspace.orderId(), getView().getInputValue(),
                                    paymentMethod, true, true, true);
                        }
                    }
                    // The keypad is cleared even when the long tap made no payment.
                    getView().updateNumberInput("C");
                    return true;
                }
                default:
                    break;
            }
        }

        return super.onActionClick(action, position, tapCount, value);
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle result) {
        // Only a positive answer to this screen's dialog is consumed here. Every other result,
        // including a negative answer to it, goes to the superclass.
        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
            switch (tag) {
                case DIALOG_CONFIRM_GO_BACK_READONLY_POS:
                    parkOrder(false);
                    return;
            }
        }

        super.onDialogResult(tag, resultCode, result);
    }

    @Override
    public void onWorkspaceActionDone(String tag, Bundle resultData) {
        // resultData carries values that some branches read, such as SelArea, InputToPay and
        // PaymentMethod for SplitToPay.
        switch (tag) {
            case "GoBack":
                SelectableOrderData mutableOrder = mWorkspace.order();

                if (mWorkspace.has(Workspace.WorkspaceFlag.BACK_TO_CUSTOMER_ACCOUNTS)) {
                    // The flag is cleared before navigating, so later back or close results follow
                    // the normal route.
                    mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.BACK_TO_CUSTOMER_ACCOUNTS, false).update();
                    mNavController.manageCustomerAccounts();
                } else if (mutableOrder != null) {
                    OrderData orderData = mutableOrder.data();

                    if (orderData.attribute(OrderData.READ_ONLY)) {
                        mNavController.goToAreaScreen(mWorkspace);
                    } else {
                        returnToOrderEditor();
                    }
                } else {
                    // Without an order, the next screen depends on the workspace mode, and any
                    // other mode navigates nowhere. For example, mode 3 with
                    // PAYMENT_GOTO_AREA_SCREEN false starts a new order in the current area.
                    switch (mWorkspace.mode()) {
                        case 3:
                            if (mWorkspace.settings().getBoolean(Settings.Meta.PAYMENT_GOTO_AREA_SCREEN))
                                mNavController.goToAreaScreen(mWorkspace);
                            else {
                                newOrder(mWorkspace.area(), 0, resultData);
                            }
                            break;
                        case 2:
                            newOrder(mWorkspace.area(), 0, resultData);
                            break;
                        case 1:
                            mNavController.goToAreaScreen(mWorkspace);
                            break;
                    }
                }

                break;
            case "CloseOrder":
            case "CancelCashAction":
                if (mWorkspace.has(Workspace.WorkspaceFlag.BACK_TO_CUSTOMER_ACCOUNTS)) {
                    mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.BACK_TO_CUSTOMER_ACCOUNTS, false).update();

                    mNavController.manageCustomerAccounts();
                } else {
                    // Same mode rules as GoBack, except that when SHOW_CLOSED_ORDER is set the
                    // menu screen opens instead of a new order being started.
                    switch (mWorkspace.mode()) {
                        case 3:
                            if (mWorkspace.settings().getBoolean(Settings.Meta.PAYMENT_GOTO_AREA_SCREEN))
                                mNavController.goToAreaScreen(mWorkspace);
                            else {
                                if (!mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                                    newOrder(mWorkspace.area(), 0, resultData);
                                } else {
                                    mNavController.goToMenuScreen(mWorkspace);
                                }
                            }
                            break;
                        case 2:
                            if (!mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER)) {
                                newOrder(mWorkspace.area(), 0, resultData);
                            } else {
                                mNavController.goToMenuScreen(mWorkspace);
                            }
                            break;
                        case 1:
                            mNavController.goToAreaScreen(mWorkspace);
                            break;
                    }
                }
                break;
            case "PayOrder":
                //Confirm the order
                MaybeConsumers.subscribeAutoDispose(
                        servicesFactory.obtain(OrderService.class)
                                .map(service -> service.commitOrder(mWorkspace.orderId(), true, false, true))
                                .compose(RxUtils.applyMaybeSchedulers()),
                        composite,
                        orderData -> {
                            updateOrderData(orderData);
                            getView().updateUI(mWorkspace);
                        },
                        throwable -> handleRxError("Commit order", throwable)
                );
                break;
            case "SplitToPay":
                // The UI is refreshed first. The split amount is then paid against the current
                // order id, with the area and method taken from resultData.
                getView().updateUI(mWorkspace);
                AreaItem area = (AreaItem) getSerializable(resultData, "SelArea");
                UUID orderId = mWorkspace.orderId();
                Money amount = getMoney(resultData, "InputToPay");
                payOrder(area, orderId, amount,
                        (PaymentMethod) getSerializable(resultData, "PaymentMethod"), true, false, false);
                break;

            case "OpenOrder":
            case "ReopenOrder":
                // Opening or reopening an order goes back to the editor that suits the current
                // orientation.
                returnToOrderEditor();
                break;

            case "NewOrder":
                mNavController.goToMenuScreen(mWorkspace);
                break;
            case "CancelOrder":
                mNavController.goToAreaScreen(mWorkspace);
                break;
        }
    }

    /**
     * Returns true only when value is an OrderItem and the action is one of the two handled here.
     * A remove on a non-TENDER item does nothing but still returns true.
     */
    private boolean handleOrderItemInlineMenuAction(int action, Object value) {
        if (value instanceof OrderItem) {
            OrderItem item = (OrderItem) value;

            if (action == R.id.action_print_payment_receipt) {
                printPaymentReceipt(mWorkspace.orderId(), item);
                return true;
            }

            if (action == R.id.action_remove) {
                if (item.hasType(OrderType.TENDER)) {
                    deletePayment(mWorkspace.orderId(), item.id(), true);
                }

                return true;
            }
        }

        return false;
    }

    private void handleOrderItemTouchZoneShortAction(int action, int position, Object value) {
        // A value of -1 means no inline menu is open.
        int expandedElementPosition = getView().getOrderItemInlineMenuPosition();
        if (expandedElementPosition != -1) {
            //adjust position if there is an expanded element
            //in list above the current touched element
            if (expandedElementPosition < position) {
                position--; //adjust position taking into account expanded menu
            }
        }

        if (value instanceof OrderItem) {
            OrderItem item = (OrderItem) value;
            // Only PAYMENT items get the print menu, and other items ignore the tap.
            if (item.hasType(OrderType.PAYMENT)) {
                getView().showOrderItemInlineMenu(position, ToolbarMenu.ORDER_LIST_PAYMENT_PRINT_MENU);
            }
        }
    }

    @Override
    protected String getReturnScreen() {
        // Passed to the receipt screen as the screen to come back to.
        return "pay";
    }

    @Override
    protected void orientationChange(int orientation, int threshold) {
        if (mActionFactory.hasAnyRunningTask()) {
            return; //Have a task pending.
        }

        // Both bounds are exclusive. With threshold 30, readings from 151 to 209 open the receipt
        // screen, while 150 and 210 do not.
        if (orientation > 180 - threshold && orientation < 180 + threshold) {
            mNavController.goToReceiptScreen(mWorkspace, getReturnScreen());
        }
    }

    private void returnToOrderEditor() {
        // Any value other than portrait opens the menu screen, and portrait opens the order
        // screen.
        if (getView().getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            mNavController.goToMenuScreen(mWorkspace);
        } else {
            mNavController.goToOrderScreen(mWorkspace);
        }
    }
}
