/*
 * Drives the order screen for one workspace. The constructor finds the views, sends taps and long
 * taps on the total button to the action click handler, and chooses toolbars by display
 * orientation. updateUI is the full refresh: it sets the title, recomputes menu states in
 * updateToolbarMenu, shows the amount payable and rebinds the order list. The list adapter is
 * created on the first updateOrderList call, and refreshOrderList and updateOrderItemSelection
 * cast that adapter, so they depend on updateUI having run first. Selection changes open an action
 * mode when exactly one item is selected and close it when none remain.
 */
package nl.miribex.mpos.ui.order;

import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.UIOptions;

import info.javaperformance.money.Money;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.orderlist.OrderAdapter;
import nl.miribex.mpos.ui.orderlist.OrderListOptions;

import org.apache.commons.lang3.StringUtils;

public class OrderView extends WorkspaceView {
    private final RecyclerView mOrderList;
    private final View mTotalButton;
    private final TextView mTotalValue;
    /**
     * May be null when the fragment layout has no take-away view; every use checks for that.
     */
    private final TextView takeAwayText;

    public OrderView(WorkspaceFragment workspaceFragment, MainView mainView, Settings settings) {
        super(workspaceFragment, mainView);

        View fragmentView = workspaceFragment.getView();

        takeAwayText = fragmentView.findViewById(R.id.order_take_away_id);
        mOrderList = fragmentView.findViewById(R.id.order_recycler_view);
        mTotalButton = fragmentView.findViewById(R.id.order_total_button);
        mTotalValue = fragmentView.findViewById(R.id.order_total_value);
        // One handler object serves both listeners, so short and long taps reach the same action
        // dispatch.
        mTotalButton.setOnClickListener(getActionClickHandler());
        mTotalButton.setOnLongClickListener(getActionClickHandler());

        // These UIOptions also feed the order-info toolbar set up in both branches below.
        UIOptions uiOptions = workspaceFragment.getWorkspace().session().uiOptions();
        getActionController().setUiOptions(uiOptions);

        // Orientation value 3 moves the primary menu to a bottom toolbar and adds a secondary
        // toolbar at the top; every other value puts the primary menu on the app toolbar.
        if (getDisplayOrientation() != 3) {
            setPrimaryToolbar(R.id.app_toolbar, R.menu.order_screen_phone_top);
            setOrderInfoToolbar(R.id.order_screen_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOptions);
        } else {
            setPrimaryToolbar(R.id.order_bottom_toolbar, R.menu.order_screen_bottom);
            setSecondaryToolbar(R.id.app_toolbar, R.menu.order_screen_tablet_top);
            setOrderInfoToolbar(R.id.app_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOptions);
        }

        // The font size comes from settings and is applied only when the view exists.
        if (takeAwayText != null) {
            takeAwayText.setTextSize(settings.getFloat(Settings.Meta.ORDER_FONTSIZE1));
        }
    }

    @Override
    public void refreshOrderList() {
        // Redraws every row. getAdapter() returns null until updateOrderList has created the
        // adapter.
        OrderAdapter orderAdapter = (OrderAdapter) mOrderList.getAdapter();
        orderAdapter.notifyDataSetChanged();
    }

    @Override
    public void showTakeAwayText(String takeAwayIt) {
        if (takeAwayText == null) {
            return;
        }
        takeAwayText.setText(takeAwayIt);
        // A null text hides the view, while an empty string leaves it visible with no text.
        takeAwayText.setVisibility(takeAwayIt != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateOrderItemSelection(final Workspace ws, int position, final OrderItem item2update, final Money selectedQty) {
        OrderAdapter orderAdapter = (OrderAdapter) mOrderList.getAdapter();
        // Only the row at this position is redrawn.
        orderAdapter.updateItem(position);

        // Selecting a first item gives 1 and opens the contextual menu, and clearing the last one
        // gives 0 and closes it. Sizes of 2 or more leave the current mode as it is.
        int selectionSize = ws.order().selectionSize();
        if (selectionSize == 1) {
            int menuRes = getDisplayOrientation() != 3 ?
                    R.menu.order_screen_phone_cab : R.menu.order_screen_tablet_cab;
            startActionMode(menuRes);
        } else if (selectionSize == 0) {
            cancelActionMode();
        }
        updateToolbarMenu(ws);

    }

    /**
     * Builds a map from menu id to enabled flag out of the order attributes and the workspace
     * mode, then hands it to the action controller. With no order, every action is disabled
     * instead.
     */
    public void updateToolbarMenu(final Workspace ws) {

        SelectableOrderData order = ws.order();
        if (order != null) {
            OrderData data = order.data();
            boolean canBeClosed = data.isOrderCanBeClosed();
            boolean hasCommittedRounds = data.orderRoundsCount() > 0;
            // Deleted items are left out here, so pay is still enabled when an order holds only
            // deleted items.
            boolean orderHasItems = data.attribute(OrderData.HAS_NEW_ITEMS) || data.attribute(OrderData.HAS_CONFIRMED_ITEMS);
            boolean containsUncommitedItems = data.attribute(OrderData.HAS_NEW_ITEMS);
            boolean containsDeletedItems = data.attribute(OrderData.HAS_DELETED_ITEMS);

            // 20 is only an initial capacity; the array grows as needed.
            SparseBooleanArray enabledItems = new SparseBooleanArray(20);

            // Modes 3 and 2 differ only in the list and move entries: mode 3 enables list when
            // there are no items at all and allows move, while mode 2 enables list when nothing is
            // uncommitted and never allows move. A mode outside 1 to 3 sets only the shared
            // entries after the switch.
            switch (ws.mode()) {
                case 3:
                    enabledItems.put(R.id.menu_order_list, !orderHasItems);
                    enabledItems.put(R.id.menu_order_commit, orderHasItems);
                    enabledItems.put(R.id.menu_order_close, false);
                    enabledItems.put(R.id.menu_order_pay, orderHasItems || containsDeletedItems);
                    enabledItems.put(R.id.menu_order_move, orderHasItems);

                    enabledItems.put(R.id.menu_order_cab_move, false);
                    enabledItems.put(R.id.menu_order_cab_service, false);
                    enabledItems.put(R.id.menu_order_cab_pay, !containsUncommitedItems);

                    // Printing needs no uncommitted items and zero committed rounds. For example,
                    // one committed round disables print even when everything is confirmed.
                    enabledItems.put(R.id.menu_order_print, !containsUncommitedItems && !hasCommittedRounds);
                    enabledItems.put(R.id.menu_order_print_selection, !containsUncommitedItems && !hasCommittedRounds);

                    break;

                case 2:
                    enabledItems.put(R.id.menu_order_list, !containsUncommitedItems);
                    enabledItems.put(R.id.menu_order_commit, orderHasItems);
                    enabledItems.put(R.id.menu_order_close, false);
                    enabledItems.put(R.id.menu_order_pay, orderHasItems || containsDeletedItems);
                    enabledItems.put(R.id.menu_order_move, false);

                    enabledItems.put(R.id.menu_order_cab_move, false);
                    enabledItems.put(R.id.menu_order_cab_service, false);
                    enabledItems.put(R.id.menu_order_cab_pay, !containsUncommitedItems);

                    enabledItems.put(R.id.menu_order_print, !containsUncommitedItems && !hasCommittedRounds);
                    enabledItems.put(R.id.menu_order_print_selection, !containsUncommitedItems && !hasCommittedRounds);

                    break;

                case 1:
                    enabledItems.put(R.id.menu_order_list, false);
                    enabledItems.put(R.id.menu_order_commit, containsUncommitedItems);
                    enabledItems.put(R.id.menu_order_close, canBeClosed);
                    enabledItems.put(R.id.menu_order_pay, orderHasItems || containsDeletedItems);
                    enabledItems.put(R.id.menu_order_move, orderHasItems);

                    enabledItems.put(R.id.menu_order_print, orderHasItems && !containsUncommitedItems);
                    enabledItems.put(R.id.menu_order_print_selection, orderHasItems && !containsUncommitedItems);

                    // Enable Service only if all selected items are new and have a service level
                    List<OrderItem> orderItems = order.selectedItems();
                    // Starts false, so a null or empty selection leaves service disabled. For
                    // example, a new item with a service level followed by a confirmed item gives
                    // true and then false, and the loop stops at the second item.
                    boolean enableService = false;
                    if (orderItems != null) {
                        for (OrderItem item : orderItems) {
                            enableService = item.serviceLevel() != null && item.hasStatus(OrderStatus.NEW);
                            if (!enableService) {
                                break;
                            }
                        }
                    }
                    enabledItems.put(R.id.menu_order_cab_service, enableService);
                    enabledItems.put(R.id.menu_order_cab_pay, !containsUncommitedItems);
                    break;
            }

            // The info action is enabled only when this concatenation is not blank.
            String orderInfoText = data.relation() + data.description();
            enabledItems.put(R.id.menu_order_discount, orderHasItems);
            enabledItems.put(R.id.menu_order_round, true);
            enabledItems.put(R.id.menu_order_description, true);
            enabledItems.put(R.id.action_order_info, StringUtils.isNotBlank(orderInfoText));
            enabledItems.put(R.id.action_price_level, data.priceLevel() > 0);
            enabledItems.put(R.id.action_price_level_unset, false);
            enabledItems.put(R.id.action_guest_number_info, data.numberOfPersons() > 0);

            // Along with the enabled states, the price level and guest count are passed as display
            // values for their action items.
            getActionController()
                    .setEnabled(enabledItems)
                    .setValue(R.id.action_price_level, data.priceLevel())
                    .setValue(R.id.action_guest_number_info, data.numberOfPersons());

            // The info toolbar is handled only for orientation values 1 and 2. It is shown when
            // any info is present; for example, a blank text with price level 0 and 2 guests still
            // shows it.
            if (getDisplayOrientation() == 2 || getDisplayOrientation() == 1) {
                showOrderInfoToolbar(
                        StringUtils.isNotBlank(orderInfoText) || data.priceLevel() > 0 || data.numberOfPersons() > 0);
            }
        } else {
            getActionController()
                    .disableAll();

            if (getDisplayOrientation() == 2 || getDisplayOrientation() == 1) {
                showOrderInfoToolbar(false);
            }
        }
    }

    @Override
    public void updateUI(Workspace ws) {
        SelectableOrderData order = ws.order();
        if (order != null) {
            setTitle(ws.area().title());
            // A full refresh ends any open contextual menu, so the normal toolbar comes back
            // afterwards.
            if (isActionModeStarted()) {
                cancelActionMode();
            }
            updateToolbarMenu(ws);
            OrderData orderData = order.data();
            mTotalValue.setText(ws.formatter().format(orderData.amountPayable()));
            // This uses the same condition as the pay menu entry: new, confirmed or deleted items.
            mTotalButton.setEnabled(orderData.attribute(OrderData.HAS_NEW_ITEMS) || orderData.attribute(OrderData.HAS_CONFIRMED_ITEMS)
                    || orderData.attribute(OrderData.HAS_DELETED_ITEMS));
        } else {
            // With no order, updateToolbarMenu takes its disable-all path and the total shows
            // zero.
            setTitle(getString(R.string.order_title_default));
            updateToolbarMenu(ws);
            mTotalValue.setText(ws.formatter().format(Money.ZERO));
            mTotalButton.setEnabled(false);
        }

        // Runs in both branches; when there is no order, the adapter is given the null order.
        updateOrderList(ws);
    }

    private void updateOrderList(Workspace workspace) {
        updateTakeAwayId(workspace);

        OrderAdapter orderAdapter = (OrderAdapter) mOrderList.getAdapter();
        // The first call sets up the layout manager, the divider and the adapter. Later calls only
        // rebind the data, so the divider decoration is added once.
        if (orderAdapter == null) {

            workspace.session().serverId();

            OrderListOptions orderListOptions = new OrderListOptions.Builder(getActivity(), workspace.settings())
                    .useWhiteTheme()
                    .markNewItem(true)
                    .singleTouchZone(true)
                    .build();

            mOrderList.setLayoutManager(new LinearLayoutManager(mOrderList.getContext(), LinearLayoutManager.VERTICAL, false));
            mOrderList.addItemDecoration(new DividerItemDecoration(mOrderList.getContext(), DividerItemDecoration.VERTICAL));
            orderAdapter = new OrderAdapter(orderListOptions, getActionClickHandler());

            mOrderList.setAdapter(orderAdapter);
            orderAdapter.setData(workspace.order());
            // The list scrolls to the bottom only when it is first created; later rebinds leave
            // the scroll position alone.
            scrollOrderListToBottom();
        } else {
            orderAdapter.setData(workspace.order());
        }
    }
}
