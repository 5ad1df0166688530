package nl.miribex.mpos.ui;
import android.os.Bundle;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.ProductCapacity;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;
import hu.akarnokd.rxjava2.consumers.ObservableConsumers;

import info.javaperformance.money.Money;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.common.SelectOrderRxDialog;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class WorkspacePresenter extends FragmentPresenter {

    protected final ActionFactory mActionFactory;
    protected final ServicesFactory servicesFactory;
    protected final Bus mEventBus;
    protected final NavigationController mNavController;

    protected final Workspace mWorkspace;

    /**
     * Every subscription made by this presenter is added here through subscribeAutoDispose.
     */
    protected final CompositeDisposable composite = new CompositeDisposable();

    public void frenchMenuCreateFlow(UUID orderId, MenuItem productItem, ProductCapacity capacity, Money quantity,
            List<FrenchMenuItem> choices, String pincode) {
        // A null choice list means the choices have not been made yet, so the wizard dialog is
        // opened with the order, product and quantity in its extras.
        if (choices == null) {
            Bundle extra = new Bundle();
            extra.putSerializable("SelOrderId", orderId);
            extra.putSerializable("MenuItem", productItem);
            extra.putSerializable("MenuItemQuantity", quantity);
            getView().showFrenchMenuWizardDialog("DlgFrenchMenuCreate", productItem.id(), null, extra);
        } else {
            MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(OrderService.class)
                            .map(service -> service.orderFrenchMenuItem(orderId, productItem, quantity, choices, pincode))
                            .compose(RxUtils.applyMaybeSchedulers()),
                    composite,
                orderData -> {
                    // The returned order data replaces the workspace order, and then the view is
                    // refreshed.
                    mWorkspace.updateBuilder().orderData(orderData).update();
                    getView().updateUI(mWorkspace);
                },
                throwable -> handleRxError("Order french menu", throwable));
        }
    }

    public void frenchMenuModifyFlow(UUID orderId, FrenchOrderItem orderItem, List<FrenchMenuItem> choices) {
        // A null choice list opens the wizard for the existing item instead of changing it.
        if (choices == null) {
            Bundle extra = new Bundle();
            extra.putSerializable("SelOrderId", orderId);
            extra.putSerializable("SelOrderItem", orderItem);
            getView().showFrenchMenuWizardDialog("DlgFrenchMenuModify", orderItem.productId(), orderItem, extra);
        } else {
            // An empty choice list ends the flow without any service call or UI refresh.
            if (choices.size() == 0) {
                return;
            }
            // Keeps the latest order data returned by the chain of modifications
            final AtomicReference<OrderData> holder = new AtomicReference<>(null);
            Observable<OrderData> observable = Observable.fromIterable(choices)
                    .concatMap(choice -> servicesFactory.obtain(OrderService.class)
                            .map(service -> service.modifyFrenchMenu(orderId, orderItem, choice))
                            .compose(RxUtils.applyMaybeSchedulers())
                            .toObservable());
            // Modifications run one choice at a time in list order, because concatMap waits for
            // each request to finish before starting the next. The holder receives each returned
            // order data, so it always holds the result of the last modification that succeeded.
            ObservableConsumers.subscribeAutoDispose(observable, composite, holder::set,
                throwable -> {
                    // On failure, the order data from modifications that already succeeded is
                    // applied before the error is reported. This keeps the screen in step with the
                    // server even when only part of the list went through.
                    if (holder.get() != null) {
                        updateOrderData(holder.get());
                    }
                    handleRxError("Modify french menu", throwable);
                },
                () -> {
                    if (holder.get() != null) {
                        updateOrderData(holder.get());
                    }
                });
        }
    }

    public void frenchMenuSplitFlow(UUID orderId, UUID orderItemId) {
        MaybeConsumers.subscribeAutoDispose(getView()
                        .showConfirmRxYesNoDialog(R.string.common_confirm_title, R.string.msg_french_menu_confirm_split)
                        .filter(choice -> choice == RxDialogChoice.POSITIVE)
                        .flatMap(choice -> servicesFactory.obtain(OrderService.class)
                                .map(service -> service.splitFrenchMenuItem(orderId, orderItemId))
                                .compose(RxUtils.applyMaybeSchedulers())),
                composite,
            orderData -> {
                mWorkspace.updateBuilder().orderData(orderData).update();
                getView().updateUI(mWorkspace);
            },
            throwable -> handleRxError("Split french menu", throwable));
    }

    public void goBack() {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            // If the order status is "CLOSED", the filter leaves the chain empty and only the
            // completion handler runs, which clears the order. Otherwise the order is reopened
            // with showConsolidated true, and the branches below test the attributes of that
            // reopened order. The completion handler also runs if no order data comes back.
            MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(PaymentService.class)
                            .map(PaymentService::getOrderStatus)
                            .compose(RxUtils.applyMaybeSchedulers())
                            .filter(status -> !status.equals("CLOSED"))
                            .flatMap(status -> openOrder(mWorkspace.area(), order.data().id(), true)),
                    composite,
                newOrder -> {
                    if (newOrder.attribute(128)) {
                        internalCancelCashAction(true, R.id.action_system_back, null);
                    } else if (newOrder.attribute(65)) {
                        internalCancelOrder(true, R.id.action_system_back, null);
                    } else if (newOrder.attribute(2)) {
                        switch (mWorkspace.mode()) {
                            case 1:
                            case 3:
                                int action = shouldAutoLogout();
                                // A result of 0 logs out at once. A result of 1 schedules a logout
                                // and then finishes the back action, and 2 only finishes it. Any
                                // other value does nothing.
                                switch (action) {
                                    case 0:
                                        mNavController.logout(true, null);
                                        break;
                                    case 1:
                                        mNavController.startDelayedLogout(null);
                                        onWorkspaceActionDone("GoBack", null);
                                        break;
                                    case 2:
                                        onWorkspaceActionDone("GoBack", null);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                parkOrder(true);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // If none of the tested attributes are set, the order is cancelled only in
                        // modes 1 and 3. In other modes nothing happens and the screen stays as it
                        // is.
                        switch (mWorkspace.mode()) {
                            case 1:
                            case 3:
                                internalCancelOrder(false, R.id.action_system_back, null);
                                break;
                        }
                    }
                },
                error -> handleRxError("Go Back", error),
                () -> {
                    mWorkspace.updateBuilder().clearOrder().update();
                    onWorkspaceActionDone("GoBack", null);
                });
        } else {
            onWorkspaceActionDone("GoBack", null);
        }
    }

    /**
     * @param id menu item identifier
     */
    public void goOut(int id, Bundle extra) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            // Attribute 128 is checked first, so it overrides whichever menu item was chosen.
            if (order.data().attribute(128)) {
                internalCancelCashAction(true, id, extra);
            } else if (id == R.id.menu_app_settings) {
                mNavController.execNavDrawerAction(id, 1);
            } else if (id == R.id.menu_app_stock_editor && order.data().attribute(65)) {
                // The caller's bundle is reused and changed when one is given. The action tag
                // tells what to do after the commit has finished.
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToStock");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_order_search && order.data().attribute(65)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToOrderFilters");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_unexpected_payments && order.data().attribute(65)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToUnexpectedPayments");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_customer_accounts && order.data().attribute(65)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToCustomerAccounts");
                internalCommitOrder(true, b, false);
            } else if (id == R.id.menu_app_sales_channels && order.data().attribute(65)) {
                final Bundle b = extra != null ? extra : new Bundle();
                b.putString("SelActionTag", "GoToSalesChannels");
                internalCommitOrder(true, b, false);
            } else {
                // Every other choice cancels the order, and attribute 65 is passed as the first
                // argument.
                internalCancelOrder(order.data().attribute(65), id, extra);
            }
        } else {
            mNavController.execNavDrawerAction(id, 1, extra);
        }
    }

    public void mergeOrders(AreaItem targetArea, List<AreaItem> selection) {
        // A null selection shows the area picker in mode 4, with the target area kept in the
        // extras for the next call.
        if (selection == null) {
            Bundle extra = new Bundle();
            extra.putSerializable("TargetArea", targetArea);

            getView().showSelectAreaDialog("DlgSelAreaToMerge", 4, targetArea.parentId(), targetArea.id(), false, extra);
        } else {
            // Area ids are copied in selection order. An empty selection still runs the merge,
            // with an empty array.
            final UUID[] ids = new UUID[selection.size()];
            for (int i = 0; i < selection.size(); ++i) {
                ids[i] = selection.get(i).id();
            }
            mActionFactory.get(OrderAction.class)
                    .mergeOrders(targetArea.id(), ids)
                    .setTag("MergeOrder")
                    .setExtra("TargetArea", targetArea)
                    .execAsync();
        }
    }

    public void moveOrder(AreaItem area, UUID orderId, AreaItem targetArea, int numberOfPersons, String pincode) {
        final Bundle extra = new Bundle();
        extra.putSerializable("SelArea", area);
        extra.putSerializable("SelOrderId", orderId);
        extra.putSerializable("TargetArea", targetArea);
        extra.putInt("NumberOfPerson", numberOfPersons);

        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            // This is true only for a partial selection. Selecting nothing or everything moves the
            // whole order.
            final boolean orderSelectedItems = order.isAnySelected() && !order.isAllSelected();
            // With attribute 65 set, the user is asked to confirm before the move, and any partial
            // selection travels along in the extras.
            if (order.data().attribute(65)) {
                if (orderSelectedItems) {
                    extra.putSerializable("OrderSelection", (ArrayList) order.selection());
                }
                getView().showConfirmDialog("DlgConfirmCommitMove", R.string.common_confirm_title, R.string.menu_dialog_confirm_order_message, extra);
            } else {
                if (targetArea == null) {
                    getView().showSelectAreaDialog("DlgSelAreaToMove", 2, area.parentId(), area.id(), !orderSelectedItems, extra);
                } else {
                    // The permission check is skipped when the target is the same area as the
                    // source.
                    if (!ObjectUtils.equals(area.id(), targetArea.id())) {
                        switch (mWorkspace.session().permission(Session.Permission.MOVE_ORDER)) {
                            case NO:
                                getView().showSnackbarMessage(R.string.msg_permission_no_move_order);
                                return;
                            case ASK_CODE:
                                // Without a pincode, the pincode dialog is shown with the same
                                // extras so the move can be resumed. Once a pincode is given, it
                                // is stored in the extras as "Pincode".
                                if (StringUtils.isEmpty(pincode)) {
                                    getView().showPincodeDialog("DlgManagerMoveOrder", extra);
                                    return;
                                }
                                extra.putString("Pincode", pincode);
                                break;
                            default:
                                break;
                        }
                    }

                    List<OrderItemSelection> selection = orderSelectedItems ? order.selection() : null;
                    mActionFactory.get(OrderAction.class)
                            .moveOrder(area.id(), orderId, targetArea.id(), numberOfPersons, selection, false, pincode)
                            .setExtras(extra)
                            .setTag(orderSelectedItems ? "PartialMoveOrder" : "MoveOrder")
                            .execAsync();
                }
            }
        } else {
            if (targetArea == null) {
                getView().showSelectAreaDialog("DlgSelAreaToMove", 2, area.parentId(), area.id(), true, extra);
            } else {
                if (!ObjectUtils.equals(area.id(), targetArea.id())) {
                    switch (mWorkspace.session().permission(Session.Permission.MOVE_ORDER)) {
                        case NO:
                            getView().showSnackbarMessage(R.string.msg_permission_no_move_order);
                            return;
                        case ASK_CODE:
                            if (StringUtils.isEmpty(pincode)) {
                                getView().showPincodeDialog("DlgManagerMoveOrder", extra);
                                return;
                            }
                            extra.putString("Pincode", pincode);
                            break;
                        default:
                            break;
                    }
                }
                mActionFactory.get(OrderAction.class)
                        .moveOrder(area.id(), orderId, targetArea.id(), numberOfPersons, null, false, pincode)
                        .setTag("MoveOrder")
                        .setExtras(extra)
                        .execAsync();
            }
        }
    }

    public void moveSearchScreenOrder(AreaItem area, UUID orderId, AreaItem targetArea, String pincode) {
        final Bundle extra = new Bundle();
        extra.putSerializable("SelArea", area);
        extra.putSerializable("SelOrderId", orderId);
        extra.putSerializable("TargetArea", targetArea);
        final UUID targetAreaId = targetArea != null ? targetArea.id() : null;

        // A null target gives a null id, which differs from any non-null area id. In that case the
        // permission and pincode check runs before the area picker is shown, and the pincode is
        // carried in the extras.
        if (!ObjectUtils.equals(area.id(), targetAreaId)) {
            switch (mWorkspace.session().permission(Session.Permission.MOVE_ORDER)) {
                case NO:
                    getView().showSnackbarMessage(R.string.msg_permission_no_move_order);
                    return;
                case ASK_CODE:
                    if (StringUtils.isEmpty(pincode)) {
                        getView().showPincodeDialog("DlgManagerMoveSearchOrder", extra);
                        return;
                    } else {
                        extra.putString("Pincode", pincode);
                    }
                    break;
                default:
                    break;
            }
        }

        if (targetArea == null) {
            getView().showSelectAreaDialog("DlgSelAreaMoveSearch", 2, area.parentId(), area.id(), true, extra);
        } else {
            mActionFactory.get(OrderAction.class)
                    .moveSearchScreenOrder(area.id(), orderId, targetArea.id(), pincode)
                    .setTag("MoveOrder")
                    .setExtras(extra)
                    .execAsync();
        }
    }

    public void newOrder(AreaItem area, int numberOfPersons, Bundle extra) {
        // A new order always starts with the consolidated view switched off.
        if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED)) {
            mWorkspace.updateBuilder().set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, false).update();
        }

        if (extra == null) {
            extra = new Bundle();
        }
        extra.putSerializable("SelArea", area);

        // A negative count means the number of guests is still unknown, so the guest dialog is
        // shown. A count of 0 or more starts the order directly.
        if (numberOfPersons < 0) {
            getView().showNumberOfGuestsDialog("DlgNewOrderGuests", area, extra);
        } else {
            mActionFactory
                    .get(OrderAction.class)
                    .startNewOrder(area.id(), numberOfPersons)
                    .setTag("NewOrder")
                    .setExtras(extra)
                    .execAsync();
        }
    }

    public void openCashDrawer(String pincode) {
        Session.PermissionValue checkValue = mWorkspace.session().permission(Session.Permission.OPEN_CASH_DRAWER);
        if (checkValue == Session.PermissionValue.NO) {
            getView().showSnackbarMessage(R.string.msg_permission_no_open_cash_drawer);
            return;
        }
        // Only a null pincode opens the prompt. An empty string is passed straight to the action.
        if (pincode == null && checkValue == Session.PermissionValue.ASK_CODE) {
            getView().showPincodeDialog("DlgManagerOpenCashDrawer", null);
            return;
        }

        mActionFactory
                .get(PaymentAction.class)
                .openCashDrawer(pincode)
                .setTag("OpenCashDrawer")
                .execAsync();
    }

    public void openOrder(AreaItem area, UUID orderId, boolean showConsolidated, Bundle extra) {
        if (orderId == null) {
            // After an order is chosen, the method calls itself with the chosen id and
            // showConsolidated false.
            MaybeConsumers.subscribeAutoDispose(getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(area)),
                composite, selectOrder -> {
                    // Recursive call
                    openOrder(area, selectOrder.selectedOrderId, false,  extra);
                });
        } else {
            mActionFactory.get(OrderAction.class)
                    .openOrder(area.id(), orderId, showConsolidated)
                    .setTag("OpenOrder")
                    .setExtra("SelArea", area)
                    .setExtras(extra)
                    .execAsync();
        }
    }

    public Maybe<OrderData> openOrder(AreaItem area, UUID orderId, boolean showConsolidated) {
        // NONE_ID is treated as "no order given" and triggers the order selection dialog. Because
        // of defer, the dialog is only built when it is actually needed.
        return Maybe.just(orderId)
                .filter(uuid -> ObjectUtils.notEqual(uuid, ServicesUtils.NONE_ID))
                .switchIfEmpty(Maybe.defer(() -> getView().showSelectOrderDialog(new SelectOrderRxDialog.DialogOptions().setArea(area))
                        .map(results -> results.selectedOrderId)))
                .flatMap(uuid -> servicesFactory.obtain(OrderService.class)
                        .map(service -> service.openOrder(area.id(), uuid, showConsolidated))
                        .compose(RxUtils.applyMaybeSchedulers()))
                .doOnSuccess(order -> {
                    // The order is cleared before the new id and data are set, so no state from
                    // the previous order is kept.
                    mWorkspace.updateBuilder()
                            .area(area)
                            .clearOrder()
                            .orderId(order != null ? order.id() : null)
                            .orderData(order)
                            .update();
                });
    }

    public void openSearchScreenOrder(UUID rootAreaId, UUID areaId, UUID orderId, boolean showConsolidated) {
        // The array keeps the area found in the first step, because flatMap replaces it with the
        // order data before the success handler runs.
        final AreaItem[] resultArea = new AreaItem[1];
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(AreaService.class)
                .map(service -> service.findArea(areaId, rootAreaId))
                .flatMap(area -> {
                    resultArea[0] = area;
                    return servicesFactory.obtain(OrderService.class)
                        .map(service -> service.openSearchScreenOrder(areaId, orderId, showConsolidated));
                })
                .compose(RxUtils.applyMaybeSchedulers()), composite,
                orderData -> {
                    mWorkspace.updateBuilder()
                            .area(resultArea[0])
                            .clearOrder()
                            .orderId(orderData.id())
                            .orderData(orderData)
                            .update();

                    // An order whose payment has started, or that has attribute 16, opens on the
                    // payment screen. All other orders open on the menu screen.
                    if (orderData.isPaymentStarted() || orderData.attribute(16)) {
                        mNavController.goToPaymentScreen(mWorkspace);
                    } else {
                        mNavController.goToMenuScreen(mWorkspace);
                    }
                },
                throwable -> mEventBus.post(new ResponseErrorEvent("Open search screen order", throwable)));
    }

    public void openOrderToPay(AreaItem area, UUID orderId) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            // A partial selection asks the user to confirm paying only the selected items, and the
            // order is not opened yet.
            if (order.isAnySelected() && !order.isAllSelected()) {
                getView().showConfirmDialog("DlgConfirmPartialPay", R.string.common_confirm_title, R.string.order_confirm_pay_selected, null);
            } else {
                if (order.data().attribute(65)) {
                    Bundle extra = new Bundle();
                    extra.putSerializable("SelArea", area);
                    // With attribute 65 set, the order is committed first under the
                    // "OpenOrderToPay" tag. The workspace order id is used here, not the orderId
                    // argument.
                    internalCommitOrderAction(mWorkspace.orderId(), false, true, "OpenOrderToPay", extra, true);
                } else {
                    mActionFactory
                            .get(OrderAction.class)
                            .openOrder(area.id(), orderId, true)
                            .setTag("OpenOrderToPay")
                            .setExtra("SelArea", area)
                            .execAsync();
                }
            }
        } else {
            mActionFactory
                    .get(OrderAction.class)
                    .openOrder(area.id(), orderId, true)
                    .setTag("OpenOrderToPay")
                    .setExtra("SelArea", area)
                    .execAsync();
        }
    }

}
