/*
 * Binds the receipt screen's widgets: a take-away label, the order list, an overlay view over the
 * list, and a total button with its value text. Clicks and long clicks on the overlay and on the
 * total button go to the action click handler from WorkspaceView. When the workspace has an order,
 * updateUI shows the area title and payable amount and enables both controls. With no order it
 * shows a default title and a zero amount and disables them. Either way it then refreshes the
 * list, whose adapter is created on the first update and reused afterwards.
 */
package nl.miribex.mpos.ui.receipt;

import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import info.javaperformance.money.Money;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.orderlist.OrderAdapter;
import nl.miribex.mpos.ui.orderlist.OrderListOptions;

public class ReceiptView extends WorkspaceView {

    private final RecyclerView mOrderList;
    private final TextView takeAwayText;

    private final View mOrderListOverlay;
    private final View mTotalButton;
    private final TextView mTotalValue;


    public ReceiptView(final Fragment caller, final MainView view, final Settings settings) {
        super(caller, view);
        final View root = caller.getView();
        // The label may be absent from the layout; its font size is set only when it is found.
        takeAwayText = root.findViewById(R.id.order_take_away_id);
        mOrderList = root.findViewById(R.id.order_recycler_view);
        mOrderListOverlay = root.findViewById(R.id.order_list_overlay);
        mOrderListOverlay.setOnClickListener(getActionClickHandler());
        // One handler serves both click kinds, so each of these views can trigger a short and a
        // long tap.
        mOrderListOverlay.setOnLongClickListener(getActionClickHandler());
        mTotalButton = root.findViewById(R.id.order_total_button);
        mTotalButton.setOnClickListener(getActionClickHandler());
        mTotalButton.setOnLongClickListener(getActionClickHandler());
        mTotalValue = root.findViewById(R.id.order_total_value);
        setPrimaryToolbar(R.id.app_toolbar, R.menu.order_screen_phone_top);

        if (takeAwayText != null) {
            takeAwayText.setTextSize(settings.getFloat(Settings.Meta.ORDER_FONTSIZE1));
        }

        // Every action in the action controller starts disabled on this screen.
        getActionController().disableAll();
    }

    @Override
    public void refreshOrderList() {
        final OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showTakeAwayText(final String text) {
        takeAwayText.setText(text);
        // A null text hides the label with GONE, so it takes no space. Any non-null text, even an
        // empty one, shows it.
        takeAwayText.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    public void updateUI(final Workspace workspace) {
        final SelectableOrderData order = workspace.order();

        if (order != null) {
            setTitle(workspace.area().title());
            // A running action mode is cancelled whenever an order is shown.
            if (isActionModeStarted())
                cancelActionMode();
            mTotalValue.setText(workspace.formatter().format(order.data().amountPayable()));
            mTotalButton.setEnabled(true);
            mOrderListOverlay.setEnabled(true);
        } else {
            setTitle(getString(R.string.order_title_default));
            // Zero goes through the same formatter, so the empty total has the same format as a
            // real one.
            final String noAmount = workspace.formatter().format(Money.ZERO);
            mTotalValue.setText(noAmount);
            mTotalButton.setEnabled(false);
            mOrderListOverlay.setEnabled(false);
        }
        updateOrderList(workspace);
    }

    private void updateOrderList(final Workspace workspace) {
        updateTakeAwayId(workspace);

        OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();

        // Layout manager, divider and adapter are set up once. Running this on later calls would
        // add another divider decoration each time.
        if (adapter == null) {
            workspace.session().serverId();
            final OrderListOptions options = new OrderListOptions.Builder(getActivity(), workspace.settings())
                    .useWhiteTheme()
                    .markNewItem(true)
                    .singleTouchZone(true)
                    .build();

            mOrderList.setLayoutManager(new LinearLayoutManager(mOrderList.getContext(), LinearLayoutManager.VERTICAL, false));
            mOrderList.addItemDecoration(new DividerItemDecoration(mOrderList.getContext(),
                    DividerItemDecoration.VERTICAL));

            adapter = new OrderAdapter(options, null);
            mOrderList.setAdapter(adapter);
            adapter.setData(workspace.order());
            // Scrolls to the bottom only on first setup; later updates just replace the adapter
            // data.
            scrollOrderListToBottom();
        } else {
            adapter.setData(workspace.order());
        }
    }

}
