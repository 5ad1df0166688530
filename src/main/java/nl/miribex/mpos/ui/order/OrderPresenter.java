/*
 * Presenter for the order screen: it reloads or refreshes the current order when resumed, turns
 * view clicks into order operations and picks the next screen after workspace actions. State lives
 * in the shared Workspace (order, area, order id, mode and flags) and in WorkspacePresenter's
 * fields, which most methods read directly. onActionClick maps ids to operations such as
 * commitOrder or openOrderToPay, which belong to the superclass. onWorkspaceActionDone maps action
 * names to navigation. goBack chooses between the area screen, the menu screen and the superclass
 * behaviour, based on the order's state.
 */
package nl.miribex.mpos.ui.order;

import android.os.Bundle;

import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.squareup.otto.Bus;

import info.javaperformance.money.Money;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.utils.UiUtils;

/**
 * Singleton in the graph built by OrderFragment, so every injection of it within that graph shares
 * one presenter.
 */
@Singleton
public class OrderPresenter extends WorkspacePresenter implements OnActionClickListener {

    @Inject
    public OrderPresenter(OrderView view, NavigationController nc, ActionFactory actionFactory,
                          ServicesFactory servicesFactory, Bus bus, Workspace workspace) {
        super(view, nc, actionFactory, servicesFactory, bus, workspace);
    }

    /** Re-load order data or refresh the UI */
    @Override
    public void onResume() {
        super.onResume();
        // With no loaded order, open the one named by the workspace's area and id; the flag check
        // below is reached only once an order exists.
        if (mWorkspace.order() == null) {
            openOrder(mWorkspace.area(), mWorkspace.orderId(), false, null);
        }
        else if (mWorkspace.has(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED)) {
            // switch from a single bill to consolidated order
            mWorkspace.updateBuilder()
                      .set(Workspace.WorkspaceFlag.SHOW_CONSOLIDATED, false)
                      .update();
            // The flag is cleared first, so a later resume with the order still loaded takes the
            // plain refresh branch.
            requeryOrderDataFlow();
        } else {
            getView().updateUI(mWorkspace);
        }

        // The orientation listener is enabled only when the orientation is 1 at resume time;
        // onPause disables it unconditionally.
        if (UiUtils.getOrientation(getView().getActivity()) == 1) {
            mOrientationListener.enable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationListener.disable();
    }

    @Override
    public OrderView getView() {
        return (OrderView)mView;
    }

    // *** OnActionClickListener interface ***

    @Override
    public boolean onActionClick(int id, int position, int nrOfTaps, Object obj) {

        // Short taps are dispatched by view or menu id; an id handled here returns true, and
        // anything unmatched falls through to the superclass handler at the end.
        if (nrOfTaps == OnActionClickListener.SHORT_TAP) { // single tap

            switch (id) {

                case R.id.menu_order_commit:
                    commitOrder();
                    return true;

                case R.id.order_total_button:
                    // Mode 1 commits the order, and modes 2 and 3 open it for payment; any other
                    // mode does nothing, yet the tap still counts as handled.
                    switch (mWorkspace.mode()) {
                        case 1:
                            commitOrder();
                            break;
                        case 2:
                        case 3:
                            openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                            break;
                    }
                    return true;

                case R.id.menu_order_round:
                    mNavController.goToMenuScreen(mWorkspace);
                    return true;

                case R.id.menu_order_print:
                    printWorkspaceOrder(mWorkspace.orderId(), false);
                    return true;

                case R.id.menu_order_print_selection:
                    printWorkspaceOrder(mWorkspace.orderId(), true);
                    return true;

                case R.id.menu_order_close:
                    closeOrder(true);
                    return true;

                case R.id.menu_order_description:
                    setOrderDescription();
                    return true;

                case R.id.menu_order_move:
                    moveOrder(mWorkspace.area(), mWorkspace.orderId(), null, 0, null);
                    return true;

                case R.id.menu_order_discount:
                    setDiscount(null, null, null);
                    return true;

                case R.id.menu_order_pay:
                    openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                    return true;

                case R.id.menu_order_list:
                    openOrder(mWorkspace.area(), null, false, null);
                    return true;

                // When no action mode is active, this case returns false directly, without
                // reaching the superclass handler at the end.
                case R.id.action_toolbar_home: {
                    // Pressed 'home' button on the toolbar
                    if (getView().isActionModeStarted()) {
                        // go back to the normal (non-multi-selection) mode
                        clearOrderListSelection();
                        return true;
                    }
                    // 'Go back' action
                    return false;
                }

                case R.id.action_order_info:
                    getView().showOrderInfoPopupWindow(UiUtils.formatTitle(mWorkspace));
                    return true;

                case R.id.action_order_item_zone1:
                case R.id.action_order_item_zone2:
                    // Promotion rows toggle only when the item reports itself selectable, and a
                    // non-selectable promotion is consumed with no effect; other rows toggle by
                    // list position.
                    if( obj instanceof PromotionsOrderItem ) {
                        PromotionsOrderItem promoItem = (PromotionsOrderItem) obj;
                        if ( promoItem.isSelectable() ) {
                            // select the promo
                            togglePromotionItemSelectionAt(promoItem, position, true);
                        }
                    } else {
                        // toggle item selection
                        toggleOrderItemSelectionAt(position, true);
                    }
                    return true;

                // *** Order Item ***

                case R.id.menu_order_cab_delete:
                    // Delete is expressed as changing the selected items' amount to zero with the
                    // flag set; plus below uses one with the flag cleared.
                    changeOrderItemsAmount(Money.ZERO, true, null);
                    return true;

                case R.id.menu_order_cab_plus:
                    changeOrderItemsAmount(Money.ONE, false, null);
                    return true;

                case R.id.menu_order_cab_pay:
                    openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                    return true;

                case R.id.menu_order_cab_move: {
                    moveOrder(mWorkspace.area(), mWorkspace.orderId(), null, 0, null);
                    return true;
                }

                case R.id.menu_order_cab_service: {
                    SelectableOrderData order = mWorkspace.order();
                    // Expects an order with at least one selected item; only the first selected
                    // item gets the service level, even when several are selected.
                    OrderItem orderItem = order.selectedItems().get(0);
                    setServiceLevel(orderItem, null);
                    return true;
                }

                case R.id.menu_order_cab_discount: {
                    // The current item selection is passed, whereas the order-level discount above
                    // passes null.
                    List<OrderItemSelection> selection = mWorkspace.order().selection();
                    setDiscount(selection, null, null);
                    return true;
                }
            }
        }
        else if (nrOfTaps == OnActionClickListener.LONG_TAP) { // long tap
            switch (id) {
                // A long tap on the total always opens payment, whatever the workspace mode.
                case R.id.order_total_button:
                    openOrderToPay(mWorkspace.area(), mWorkspace.orderId());
                    return true;
            }
        }

        // Reached for ids not handled above and for tap counts other than a short or long tap.
        return super.onActionClick(id, position, nrOfTaps, obj);
    }


    @Override
    public void clearOrderListSelection() {
        // The superclass clears the selection first; the action mode is then closed and the
        // toolbar menu rebuilt only if it was open.
        super.clearOrderListSelection();
        if (getView().isActionModeStarted()) {
            getView().cancelActionMode();
            getView().updateToolbarMenu(mWorkspace);
        }
    }

    @Override
    public void onWorkspaceActionDone(String action, Bundle extra) {
        // Names are matched exactly; any other action leaves navigation unchanged.
        switch (action) {

            case "OpenOrderToPay":
            case "SplitToPay":
                mNavController.goToPaymentScreen(mWorkspace);
                break;

            case "ReopenOrder":
                mNavController.goToOrderScreen(mWorkspace);
                break;

            case "CommitOrder":
            case "CloseOrder":
            case "CancelOrder":
                mNavController.goToAreaScreen(mWorkspace);
                break;

            case "DeleteOrder": {
                int mode = mWorkspace.mode();
                // Modes 2 and 3 go to the menu screen; other modes defer to goBack, which decides
                // from the order's own state.
                if( mode == 2 || mode == 3 ) {
                    // returns back to the MenuScreen
                    mNavController.goToMenuScreen(mWorkspace);
                } else {
                    goBack();
                }
                break;
            }

            case "OpenOrder":
            case "PartialMoveOrder":
            case "MoveOrder":
            case "MergeOrder":
                // These actions only refresh the order screen from the workspace, without
                // navigating.
                getView().updateUI(mWorkspace);
                break;
        }
    }

    @Override
    public void goBack() {
        // Checks run in a fixed order: with no order, go to the area screen; then the no-confirm
        // flag; then whether the order has confirmed items; only otherwise the superclass.
        SelectableOrderData order = mWorkspace.order();
        if (order != null) {
            if (mWorkspace.has(Workspace.WorkspaceFlag.NO_CONFIRM_BACK_TO_MENU)) {
                // go back to the menu without confirmation
                Workspace ws = mWorkspace.newBuilder()
                        .set(Workspace.WorkspaceFlag.NO_CONFIRM_BACK_TO_MENU, false)
                        .build();
                // The flag is cleared on the workspace passed to the menu screen, which is built
                // through newBuilder rather than through updateBuilder as in onResume.
                mNavController.goToMenuScreen(ws);
            }
            else if (order.data().attribute(OrderData.HAS_CONFIRMED_ITEMS)) {
                // With confirmed items, a moved order goes straight to the area screen; otherwise
                // mode 1 goes to the area, modes 2 and 3 go to the menu, and any other mode stays
                // put.
                if (mWorkspace.has(Workspace.WorkspaceFlag.ORDER_MOVED)) {
                    // don't ask
                    mNavController.goToAreaScreen(mWorkspace);
                } else {
                    switch (mWorkspace.mode()) {
                        case 1:
                            mNavController.goToAreaScreen(mWorkspace);
                            break;
                        case 2:
                        case 3:
                            mNavController.goToMenuScreen(mWorkspace);
                            break;
                    }
                }
            }
            else {
                super.goBack();
            }
        }
        else {
            mNavController.goToAreaScreen(mWorkspace);
        }
    }

    @Override
    protected String getReturnScreen() {
        return "order";
    }
}
