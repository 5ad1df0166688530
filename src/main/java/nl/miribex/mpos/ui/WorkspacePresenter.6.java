package nl.miribex.mpos.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.zalteto.epos.services.data.ServiceLevel;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.zalteto.epos.services.utils.ServicesUtils;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.AreaAction;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.ui.scan.CameraScanActivity;
import nl.miribex.mpos.utils.UiUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class WorkspacePresenter extends FragmentPresenter {

    protected final CompositeDisposable composite = new CompositeDisposable();
    protected boolean ignoreScanEvents = false;

    protected final ServicesFactory servicesFactory;
    protected final Workspace mWorkspace;
    protected final NavigationController mNavController;
    protected final ActionFactory mActionFactory;

    public void setDeliveryTime() {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        long deliveryTime = order.data().deliveryTime();
        // The dialog value is kept here so the success step can still see it after flatMap has
        // replaced it with the order data.
        AtomicLong supplyTime = new AtomicLong();

        MaybeConsumers.subscribeAutoDispose(getView().showSupplyTimeDialog(3, deliveryTime)
                .flatMap(arg -> {
                    supplyTime.set(arg);
                    return servicesFactory.obtain(OrderService.class)
                            .map(orderService -> orderService.setSupplyTime(arg, 3))
                            .compose(RxUtils.applyMaybeSchedulers());
                })
                .doOnSuccess(arg -> {
                    updateOrderData(arg);
                    // A supply time of zero means the delivery time was cleared.
                    if (supplyTime.get() == 0) {
                        getView().showSnackbarMessage(R.string.msg_delivery_time_clear);
                    } else {
                        String formattedTime = UiUtils.formatTime(supplyTime.get());
                        getView().showSnackbarMessage(R.string.msg_delivery_time_changed, formattedTime);
                    }
                    // Only for an order without a relation is the configured follow-up run; any
                    // other setting value does nothing.
                    if (StringUtils.isEmpty(arg.relationId())) {
                        switch (mWorkspace.settings().getString(Settings.Meta.MENU_ACTION_DELIVERY_TIME)) {
                            case "ORDER_REMARK":
                                setOrderDescription();
                                break;
                            case "SELECT_CUSTOMER":
                                setRelation(mWorkspace.orderId());
                                break;
                        }
                    }
                }), composite,
                arg -> {},
                throwable -> handleRxError("Set delivery time", throwable));
    }

    public void setTakeAwayTime() {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        long takeAwayTime = order.data().deliveryTime();
        AtomicLong supplyTime = new AtomicLong();

        MaybeConsumers.subscribeAutoDispose(getView().showSupplyTimeDialog(4, takeAwayTime)
                .flatMap(arg -> {
                    supplyTime.set(arg);
                    return servicesFactory.obtain(OrderService.class)
                            .map(orderService -> orderService.setSupplyTime(arg, 4))
                            .compose(RxUtils.applyMaybeSchedulers());
                }), composite,
                arg -> {
                    updateOrderData(arg);
                    // Zero means the take-away time was cleared.
                    if (supplyTime.get() == 0) {
                        getView().showSnackbarMessage(R.string.msg_take_away_time_clear);
                    } else {
                        String formattedTime = UiUtils.formatTime(supplyTime.get());
                        getView().showSnackbarMessage(R.string.msg_take_away_time_changed, formattedTime);
                    }
                }, throwable -> handleRxError("Set take away time", throwable));
    }

    public void setDiscount(List<OrderItemSelection> selection, Discount discount, String pinCode) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // With no discount chosen, the list of discounts is fetched first under the tag
        // "Discount", keeping the selection as an extra.
        if (discount == null) {
            mActionFactory.get(OrderAction.class)
                    .getDiscounts()
                    .setTag("Discount")
                    .setExtra("OrderSelection", (ArrayList) selection)
                    .execAsync();
        } else {
            Session session = mWorkspace.session();
            Discount.Type discountType = discount.type();
            // Each discount type has its own permission; a type other than these three is never
            // blocked and never asks for a code.
            boolean giveFreeDisabled = discountType == Discount.Type.FREE && session.permission(Session.Permission.GIVE_FREE_DISCOUNT) == Session.PermissionValue.NO;
            boolean giveDefinedDisabled = discountType == Discount.Type.DEFINED && session.permission(Session.Permission.GIVE_FIXED_DISCOUNT) == Session.PermissionValue.NO;
            boolean giveOtherDisabled = discountType == Discount.Type.OTHER && session.permission(Session.Permission.GIVE_DAMAGE) == Session.PermissionValue.NO;

            if (giveFreeDisabled || giveDefinedDisabled || giveOtherDisabled) {
                getView().showSnackbarMessage(R.string.msg_permission_no_give_discount);

            } else {
                boolean askCodeFree = discountType == Discount.Type.FREE && session.permission(Session.Permission.GIVE_FREE_DISCOUNT) == Session.PermissionValue.ASK_CODE;
                boolean askCodeDefined = discountType == Discount.Type.DEFINED && session.permission(Session.Permission.GIVE_FIXED_DISCOUNT) == Session.PermissionValue.ASK_CODE;
                boolean askCodeOther = discountType == Discount.Type.OTHER && session.permission(Session.Permission.GIVE_DAMAGE) == Session.PermissionValue.ASK_CODE;

                // When a code is required and none has been given, the dialog carries the
                // selection and discount so the call can be repeated with the code.
                if (pinCode == null && (askCodeFree || askCodeDefined || askCodeOther)) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("OrderSelection", (ArrayList) selection);
                    extras.putSerializable("Discount", discount);
                    getView().showPincodeDialog("DlgManagerDiscount", extras);
                } else {
                    UUID orderId = order.data().id();
                    mActionFactory.get(OrderAction.class)
                            .setDiscount(orderId, selection, discount, pinCode)
                            .setTag("SetDiscount")
                            .execAsync();
                }
            }
        }
    }

    public void setGuestsNumber(UUID orderId) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        MaybeConsumers.subscribeAutoDispose(getView().showNumberOfGuestsDialog(mWorkspace.area())
                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE)
                .flatMap(retValue -> servicesFactory.obtain(OrderService.class)
                        .map(orderService -> orderService.setNumberOfGuests(orderId, ServicesUtils.toInt(retValue.moneyValue)))
                        .compose(RxUtils.applyMaybeSchedulers())), composite, orderData -> {

            // The area's occupied count follows the number of persons returned by the service,
            // keeping area and order in step.
            mWorkspace.updateBuilder()
                    .area(mWorkspace.area().newBuilder().occupiedSubLocations(orderData.numberOfPersons()).build())
                    .orderData(orderData)
                    .update();
            getView().updateUI(mWorkspace);

        }, throwable -> handleRxError("Set number of guests", throwable));
    }

    // Set number of guests
    public void setGuestsNumber(UUID orderId, int numberOfGuests, Bundle data) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        if (data == null) {
            data = new Bundle();
        }
        // No number given: ask for it in a dialog
        if (numberOfGuests < 0) {
            AreaItem selArea = mWorkspace.area();
            // These extras let the dialog result come back to this method with the chosen number.
            data.putSerializable("SelArea", selArea);
            data.putSerializable("SelOrderId", orderId);

            getView().showNumberOfGuestsDialog("DlgNumberOfGuests", selArea, data);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setGuestsNumber(orderId, numberOfGuests)
                    .setTag("NumberOfGuests")
                    .setExtras(data)
                    .execAsync();
        }
    }

    public void setNote(OrderItem orderItem, String note) {
        // Only null opens the dialog; an empty note is sent as it is.
        if (note == null) {
            Bundle extras = new Bundle(1);
            extras.putSerializable("SelOrderItem", orderItem);
            getView().showTakeNoteDialog("DlgTakeNote", orderItem, extras);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setNote(mWorkspace.orderId(),orderItem, note)
                    .execAsync();
        }
    }

    public void setOrderItemExtraOptions(OrderItem orderItem, List<ExtraOptionsItem> options) {
        // Only null opens the dialog; an empty options list is sent as it is.
        if (options == null) {
            Bundle extras = new Bundle(1);
            extras.putSerializable("SelOrderItem", orderItem);

            getView().showExtraOptionsDialog("DlgExtraOptionsChange", orderItem, extras);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setExtraGlobalOptions(mWorkspace.orderId(), orderItem, options)
                    .setTag("ExtraOptions")
                    .execAsync();
        }
    }


    public void setOrderDescription() {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // The dialog is titled with the area name and pre-filled with the current description.
        MaybeConsumers.subscribeAutoDispose(getView().showOrderDescriptionDialog(order.data().areaName(), order.data().description())
                .filter(retValue -> retValue.choice == RxDialogChoice.POSITIVE)
                .flatMap(retValue -> servicesFactory.obtain(OrderService.class)
                        .map(orderService -> orderService.setDescription(order.data().id(), retValue.stringValue))
                        .compose(RxUtils.applyMaybeSchedulers())), composite, this::updateOrderData,
                throwable -> handleRxError("Set order description", throwable));
    }

    public void setOrderDescription(String description, Bundle data) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // Show UI Dialog to change
        if (description == null) {
            String title = order.data().areaName();
            String note = order.data().description();
            getView().showOrderDescriptionDialog("DlgEditOrderDesc", title, note, data);
        } else {
            UUID orderId = order.data().id();
            mActionFactory.get(OrderAction.class)
                    .setDescription(orderId, description)
                    .setTag("SetDescription")
                    .setExtras(data)
                    .execAsync();
        }
    }

    public void setPagerNumber(UUID orderId, int pagerNumber) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // A negative number opens the dialog, pre-filled with the order's take-away id; zero or
        // more is sent as it is.
        if (pagerNumber < 0) {
            Bundle extras = new Bundle();
            extras.putSerializable("SelOrderId", orderId);
            getView().showPagerNumberDialog("DlgPagerNumber", mWorkspace.order().data().takeAwayId(), extras);
        } else {
            mActionFactory.get(OrderAction.class)
                    .setPagerNumber(orderId, pagerNumber)
                    .setTag("SetPagerNumber")
                    .execAsync();
        }
    }

    public void setPriceLevel(List<PriceLevel> priceLevels, PriceLevel priceLevel, String pinCode) {
        SelectableOrderData order = mWorkspace.order();
        // The price level cannot change once payment has started.
        if (order == null || order.data().isPaymentStarted()) {
            return;
        }

        if (mWorkspace.session().permission(Session.Permission.PRICE_LEVEL_SELECTION) == Session.PermissionValue.NO) {
            getView().showSnackbarMessage(R.string.msg_permission_no_price_level);
        } else {
            // Three steps: fetch the levels, let the user pick one, then ask for a code if needed;
            // the code travels along in the extras at each step.
            if (priceLevel == null) {
                if (priceLevels == null) {
                    mActionFactory.get(OrderAction.class)
                            .getPriceLevels()
                            .setTag("GetPriceLevels")
                            .setExtra("Pincode", pinCode)
                            .execAsync();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("Pincode", pinCode);
                    getView().showSelectPriceLevelDialog("DlgPriceLevel", priceLevels, extras);
                }
            } else {
                // Only ASK_CODE with no code given yet shows the pincode dialog; otherwise the
                // level is set with whatever code is at hand.
                if (pinCode == null && mWorkspace.session().permission(Session.Permission.PRICE_LEVEL_SELECTION) == Session.PermissionValue.ASK_CODE) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("SelPriceLevel", priceLevel);
                    getView().showPincodeDialog("DlgManagerPriceLevel", extras);
                } else {
                    mActionFactory.get(OrderAction.class)
                            .setPriceLevel(order.data().id(), priceLevel, pinCode)
                            .setTag("SetPriceLevel")
                            .execAsync();
                }
            }
        }
    }

    public void setRelation(UUID orderId) {
        final SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // The relation can only be removed when the order already has one.
        boolean deleteAllowed = order.data().relationId() != null;
        if (mWorkspace.session().scanServicesEnabled()) {
            showScanRelationDialog(orderId, deleteAllowed);
        } else {
            showRelationDialog(orderId, deleteAllowed);
        }
    }

    public void showRelationDialog(UUID orderId, boolean deleteAllowed) {
        MaybeConsumers.subscribeAutoDispose(getView().showFindRelationRxDialog(ServicesUtils.toUuid(800L), deleteAllowed, null, false)
                .flatMap(relation ->
                        servicesFactory.obtain(OrderService.class)
                                .map(orderService -> orderService.setRelation(orderId, relation.reservationId()))
                                .compose(RxUtils.applyMaybeSchedulers()))
                .doOnSubscribe(disposable -> ignoreScanEvents = true)
                .doFinally(() -> ignoreScanEvents = false)
                , disposeOnDestroy(),
                orderData -> {
                    mWorkspace.updateBuilder()
                            .orderData(orderData)
                            .update();
                    getView().updateUI(mWorkspace);

                },
                throwable -> handleRxError("Show search relation dialog", throwable));
    }


    public void showScanRelationDialog(UUID orderId, boolean deleteAllowed) {
        MaybeConsumers.subscribeAutoDispose(getView().showScanFindRelationRxDialog(ServicesUtils.toUuid(800L), deleteAllowed, null, orderId)
                        .flatMap(result -> openOrder(mWorkspace.area(), orderId, false))
                .doOnSubscribe(disposable -> ignoreScanEvents = true)
                .doFinally(() -> ignoreScanEvents = false), disposeOnDestroy(),
                orderData -> getView().updateUI(mWorkspace),
                throwable -> handleRxError("Show scan relation dialog", throwable));
    }


    public void setServiceLevel(OrderItem orderItem, UUID serviceLevel) {
        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        if (serviceLevel == null) {
            Bundle extras = new Bundle();
            extras.putSerializable("SelOrderItem", orderItem);
            List<ServiceLevel> serviceLevels = order.data().serviceLevels();
            getView().showServiceLevelDialog("DlgServiceLevel", orderItem, serviceLevels, extras);
        } else {
            UUID orderId = mWorkspace.orderId();
            mActionFactory.get(OrderAction.class)
                    .changeServiceLevel(orderId, orderItem, serviceLevel)
                    .setTag("ServiceLevel")
                    .execAsync();
        }
    }

    public void setServiced(final AreaItem area, final UUID orderId) {
        mActionFactory.get(AreaAction.class)
                .setServiced(area.id(), orderId)
                .setTag("SetServiced")
                .execAsync();
    }

    // Opens the camera scanner; the result comes back with request code 1001
    public void showScanCodeActivity() {
        Activity activity = getView().getActivity();
        Intent intent = new Intent(activity, CameraScanActivity.class);
        // The calling activity's class name is passed along as "Caller".
        intent.putExtra("Caller", activity.getClass().getName());
        activity.startActivityForResult(intent, 1001);
    }

    public void splitOrder(AreaItem targetArea, UUID targetOrderId, int persons, String pinCode) {
        // The extras name the target so the action's result can be handled when it returns.
        Bundle extras = new Bundle();
        extras.putSerializable("SelArea", targetArea);
        extras.putSerializable("SelOrderId", targetOrderId);

        SelectableOrderData order = mWorkspace.order();
        if (order == null) {
            return;
        }
        // Splitting needs a partial selection; with nothing or everything selected, only a warning
        // is shown.
        if (order.isAnySelected() && !order.isAllSelected()) {
            List<OrderItemSelection> selection = order.selection();

            mActionFactory.get(OrderAction.class)
                    .moveOrder(targetArea.id(), targetOrderId, targetArea.id(), persons, selection, true, pinCode)
                    .setExtras(extras)
                    .setTag("SplitOrder")
                    .execAsync();

        } else {
            getView().showMessage(R.string.msg_warning_please_select);
        }
    }

    /**
     * Returns 1 when selected, 0 when deselected and -1 otherwise, including when a quantity
     * dialog opens and the choice is still pending.
     */
    public int toggleOrderItemSelectionAt(final int position, final boolean updateUI) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            // position must point at an existing item in the order.
            OrderItem orderItem = order.item(position);
            if (orderItem.isSelectable()) {
                if (order.itemSelection(orderItem) != null) {
                    order.selectItem(position, false);
                    if (updateUI) {
                        getView().updateOrderItemSelection(mWorkspace, position, orderItem, null);
                    } else {
                        onWorkspaceActionDone("OrderSelChanged", null);
                    }

                    return 0; /* deselected */
                } else {
                    // A quantity of one, or an item with a unit prompt, is selected directly
                    if (!ServicesUtils.notOne(orderItem.quantity()) || orderItem.hasUnitPrompt()) {
                        order.selectItem(position, true);
                        if (updateUI) {
                            // A direct selection always takes a quantity of one.
                            getView().updateOrderItemSelection(mWorkspace, position, orderItem, Money.ONE);
                        } else {
                            onWorkspaceActionDone("OrderSelChanged", null);
                        }
                        return 1; /* Selected */
                    } else {
                        // For a quantity other than one, the dialog asks how many to select; its
                        // extras let the result find the item again.
                        Bundle extras = new Bundle();
                        extras.putSerializable("SelOrderItem", orderItem);
                        extras.putInt("SelOrderItemPosition", position);
                        extras.putBoolean("UpdateUI", updateUI);
                        getView().showSubSelectQuantityDialog("DlgSubSelectCount", orderItem, extras);
                    }
                }
            } else {
                // A discount line with nothing selected opens the discount picker; a paid sales
                // line only shows a message.
                if (orderItem.hasType(OrderType.DISCOUNT) && !order.isAnySelected()) {
                    setDiscount((List<OrderItemSelection>)null, null, null);
                } else if (orderItem.hasType(OrderType.SALES) && orderItem.hasStatus(OrderStatus.PAID)){
                    mView.showMessage(R.string.orderitem_attempt_change_paid);
                }
            }
        }

        return -1;
    }

    /**
     * Returns 1 when the promotion was selected and 0 when deselected, or -1 with no open order.
     */
    public int togglePromotionItemSelectionAt(PromotionsOrderItem promotionsOrderItem, int position, boolean updateUI) {
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            // Promotions toggle as a whole: if any member is selected, all are deselected,
            // otherwise all are selected.
            boolean anySelected = false;
            for (OrderItem item : promotionsOrderItem.promotions()) {
                if (order.itemSelection(item) != null) {
                    anySelected = true;
                    break;
                }
            }

            for (OrderItem item : promotionsOrderItem.promotions()) {
                order.selectItem(item, !anySelected);
            }

            if (updateUI) {
                getView().updateOrderItemSelection(mWorkspace, position, promotionsOrderItem, !anySelected ? promotionsOrderItem.quantity() : null);
            } else {
                onWorkspaceActionDone("OrderSelChanged", null);
            }

            // With an empty promotions list nothing is selected, yet 1 is returned.
            return !anySelected ? /* Selected */1 :  /* deselected */0;
        }

        return -1;
    }

    private void afterReprintAction() {
        // Case 0 returns right away, so an immediate logout never shows the reprint message.
        switch (shouldAutoLogout()) {
            case 0:
                mNavController.logout(true, null);
                return;
            case 1:
                mNavController.startDelayedLogout(null);
                // falls through to show the reprint message
            case 2:
                getView().showMessage(R.string.msg_order_reprint_ok);
        }
    }

    // 0: log out now, 1: log out after a delay, 2: no automatic logout
    private int shouldAutoLogout() {
        if (mWorkspace.area().hasAutoLogoff()
                || StringUtils.equals(mWorkspace.settings().getString(Settings.Meta.AUTO_LOGOFF), "ALWAYS")) {
            // A nonzero delay means a delayed logout; zero means log out at once.
            if (mWorkspace.settings().getInt(Settings.Meta.AUTO_LOGOFF_DELAY) != 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 2;
        }
    }

    private void finalizeMoveOrder(String action, OrderData orderData, Bundle data) {
        // Expects "SelArea" and "TargetArea" in data; which one is used depends on the action and
        // on whether an order is open.
        AreaItem selArea = (AreaItem) getSerializable(data, "SelArea");
        AreaItem targetArea = (AreaItem) getSerializable(data, "TargetArea");

        if (mWorkspace.order() != null) {
            if (StringUtils.equals(action, "PartialMoveOrder")) {
                // The workspace still holds the former order id, so switch it to the new order
                mWorkspace.updateBuilder()
                        .area(selArea)
                        .orderId(orderData.id())
                        .orderData(orderData)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS, mWorkspace.area().hasType(AreaItem.Type.POS))
                        .update();
            } else {
                mWorkspace.updateBuilder()
                        .area(targetArea)
                        .orderId(orderData.id())
                        .orderData(orderData)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED)
                        .set(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS, mWorkspace.area().hasType(AreaItem.Type.POS))
                        .update();
            }
        } else {
            // With no open order only the area changes; the workspace order id is left as it was.
            mWorkspace.updateBuilder()
                    .area(selArea)
                    .set(Workspace.WorkspaceFlag.ORDER_MOVED)
                    .set(Workspace.WorkspaceFlag.ORDER_MOVED_FROM_POS, mWorkspace.area().hasType(AreaItem.Type.POS))
                    .update();
        }
        onWorkspaceActionDone(action, data);
        mView.showMessage(R.string.order_moved_successfully);
    }

    private void internalCancelCashAction(boolean showConfirm, int actionId, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        // The action id is kept in the extras so the confirm dialog's answer can carry it back.
        extras.putInt("SelActionId", actionId);

        // With confirmation, only the dialog is shown here; the cancellation itself runs later,
        // from the dialog's answer.
        if (showConfirm) {
            mView.showConfirmYesNoDialog("DlgCancelCashAction",
                    R.string.menu_dialog_confirm_cancel_title,
                    R.string.menu_dialog_confirm_cancel_order_message,
                    extras
            );

        } else {
            mActionFactory.get(PaymentAction.class)
                    .cancelCashAction(mWorkspace.orderId())
                    .setTag("CancelCashAction")
                    .setExtras(extras)
                    .execAsync();
        }

    }
}
