/*
 * Runs the split-payment screen, where one order list sits next to a second list holding the items
 * chosen for a separate payment. The constructor looks up the widgets in the owner fragment's
 * layout, sends clear-key and numpad clicks to the shared action click handler, and sets up the
 * toolbars. updateUI then refreshes, in this order, the title, the order list, the numpad and the
 * selection list from a Workspace, and afterwards enables or disables action-bar entries. Both
 * list adapters are built on the first update that needs them and are reused after that, only
 * getting new data. getInputValue reads the typed amount and clears it.
 */
package nl.miribex.mpos.ui.paysplit;

import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.UIOptions;
import com.zalteto.epos.services.utils.Formatter;

import info.javaperformance.money.Money;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.common.NumberInputHelper;
import nl.miribex.mpos.ui.common.NumpadView;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.orderlist.OrderAdapter;
import nl.miribex.mpos.ui.orderlist.OrderListOptions;

import org.apache.commons.lang3.StringUtils;

public class PaySplitView extends WorkspaceView {

	// Constants
	private static final int FLAG_CALCULATOR_INITIALIZED = 1;

	// UI references.
	private final NumberInputHelper mNumberInputHelper;
	private final RecyclerView mOrderList;
	private final TextView mOrderTotalText;
	private final RecyclerView mSelectionList;
	private final TextView mSelectionTotalText;
	private final NumpadView mNumpad;
	/**
	 * Optional widget, so the constructor and showTakeAwayText both check it for null.
	 */
	private final TextView takeAwayText;

	@SuppressWarnings("AccessStaticViaInstance")
	public PaySplitView(final WorkspaceFragment owner, MainView mainView, Settings settings) {
		super(owner, mainView);

		View root = owner.getView();

		// findViewById returns null when the layout has no view with this id, which is why
		// takeAwayText is null-checked later.
		takeAwayText = (TextView) root.findViewById(R.id.paysplit_take_away_id);
		mOrderList = (RecyclerView) root.findViewById(R.id.paysplit_order_list);
		mOrderTotalText = (TextView) root.findViewById(R.id.paysplit_order_total);
		mSelectionList = (RecyclerView) root.findViewById(R.id.paysplit_selection_list);
		mSelectionTotalText = (TextView) root.findViewById(R.id.paysplit_selection_total);

		// The clear key goes to the same action handler as the numpad keys, so the controller
		// handles all calculator keys in one place.
		root.findViewById(R.id.calc_key_clear).setOnClickListener(getActionClickHandler());

		Formatter formatter = owner.getWorkspace().formatter();
		final TextView calcInput = (TextView) root.findViewById(R.id.calc_input_value);
		mNumberInputHelper = new NumberInputHelper(formatter, calcInput);
		mNumberInputHelper.setRepresentZeroAsEmpty(true);

		UIOptions uiOptions = owner.getWorkspace().session().uiOptions();
		setPrimaryToolbar(R.id.paysplit_menu_bar, ToolbarMenu.PAYSPLIT_FUNCTIONS, uiOptions);
		setSecondaryToolbar(R.id.app_toolbar, R.menu.paysplit_screen_top);
		setOrderInfoToolbar(R.id.app_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOptions);

		mNumpad = (NumpadView) root.findViewById(R.id.paysplit_payment_calculator);
		mNumpad.setPaySplitScreenMode();
		mNumpad.setDecimalSeparator(formatter.getDecimalSeparator());
		mNumpad.setOnClickHandler(getActionClickHandler());
		// The numpad height comes from the menu-button height setting. Setting the params again is
		// what makes the new height take effect.
		ViewGroup.LayoutParams lp = mNumpad.getLayoutParams();
		lp.height = settings.getInt (Settings.Meta.MENU_BUTTONS_HEIGHT);
		mNumpad.setLayoutParams(lp);

		if (takeAwayText != null) {
			takeAwayText.setTextSize(settings.getFloat(Settings.Meta.ORDER_FONTSIZE1));
		}
	}

	NumberInputHelper getNumberInputHelper() {
		return mNumberInputHelper;
	}

	/**
	 * Returns the typed amount and empties the input field, so the next read starts empty. If no
	 * input helper exists it returns Money.ZERO.
	 */
	@Override
	public Money getInputValue() {
		if (mNumberInputHelper != null) {
			Money result = mNumberInputHelper.getValue();
			mNumberInputHelper.clear();
			return result;
		} else {
			return Money.ZERO;
		}
	}

	int getOrderItemInlineMenuPosition() {
		OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
		return adapter.getInlineMenuPosition();
	}

	void removeOrderItemInlineMenu() {
		OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
		adapter.hideInlineMenu();
	}

	@Override
	public void scrollOrderListToBottom() {
		OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
		// Scrolls to the last row. For an order with five rows this is index 4.
		mOrderList.scrollToPosition(adapter.getItemCount() - 1);
	}

	@Override
	public void showTakeAwayText(String takeAwayText) {
		if (this.takeAwayText == null) {
			return;
		}
		this.takeAwayText.setText(takeAwayText);
		// A null text hides the view completely. Any non-null text makes it visible.
		this.takeAwayText.setVisibility((takeAwayText != null) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebinds only the row at pos instead of the whole list. The workspace, item and amount
	 * arguments are not read here.
	 */
	@Override
	public void updateOrderItemSelection(Workspace ws, int pos, OrderItem item, Money paySelectedAmount) {
		OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
		adapter.updateItem(pos);
	}

	@Override
	public void updateUI(Workspace ws) {
		setTitle(ws.area().title());
		updateOrderList(ws);
		updateCalculator(ws);
		updateSelection(ws);

		// Update action bar
		SelectableOrderData order = ws.order();
		if (order != null) {
			OrderData orderData = order.data();
			// The order-info action is enabled only when the combined relation and description
			// text is not blank. An empty or whitespace-only result disables it.
			String orderInfo = orderData.relation() + orderData.description();
			SparseBooleanArray enabled = new SparseBooleanArray();
			enabled.put(R.id.action_order_info, StringUtils.isNotBlank(orderInfo));
			// The price-level and guest-count actions are enabled only for values above zero. The
			// unset-price-level action is always disabled on this screen.
			enabled.put(R.id.action_price_level, orderData.priceLevel() > 0);
			enabled.put(R.id.action_price_level_unset, false);
			enabled.put(R.id.action_guest_number_info, orderData.numberOfPersons() > 0);
			getActionController()
					.setEnabled(enabled)
					.setValue(R.id.action_price_level, orderData.priceLevel())
					.setValue(R.id.action_guest_number_info, orderData.numberOfPersons());
		}
	}


	// Local functions
//---------------------------------------------------------------------------------------------------------------------


	private void updateCalculator(Workspace ws) {
		if (mNumpad != null) {
			List<PaymentMethod> paymentMethods = ws.paymentMethods();
			// Payment methods are given to the numpad only once, the first time the workspace has
			// a list. After the flag is set, later lists are ignored.
			if (paymentMethods != null && !getFlag(FLAG_CALCULATOR_INITIALIZED)) {
				setFlag(FLAG_CALCULATOR_INITIALIZED, true);
				mNumpad.setPaymentMethods(paymentMethods);
			}
			// Rounding from the extra selection takes precedence over the order's rounding. When
			// neither exists, the numpad keeps its previous rounding.
			if (ws.extraOrderSelection() != null) {
				mNumpad.setRounding(ws.extraOrderSelection().data().rounding());
			} else if (ws.order() != null) {
				mNumpad.setRounding(ws.order().data().rounding());
			}
		}
	}

	private void updateOrderList(Workspace ws) {
		SelectableOrderData order = ws.order();

		updateTakeAwayId(ws);

		OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
		// The first call sets up the layout manager, divider and adapter, and scrolls to the
		// bottom. Later calls only replace the data, so the user's scroll position is kept.
		if (adapter == null) {
			Session.ServerId serverId = ws.session().serverId();
			OrderListOptions options = new OrderListOptions.Builder(getActivity(), ws.settings())
					.markNewItem(serverId == Session.ServerId.FuturePOS)
					.singleTouchZone(true)
					.useWhiteTheme()
					.build();
			mOrderList.setLayoutManager(new LinearLayoutManager(mOrderList.getContext(), LinearLayoutManager.VERTICAL, false));
			mOrderList.addItemDecoration(new DividerItemDecoration(mOrderList.getContext(), DividerItemDecoration.VERTICAL));
			adapter = new OrderAdapter(options, getActionClickHandler());
			mOrderList.setAdapter(adapter);
			adapter.setData(order);
			scrollOrderListToBottom();
		} else {
			adapter.setData(order);
		}

		// With no order the total shows a formatted zero rather than staying empty.
		if (order != null) {
			mOrderTotalText.setText(ws.formatter().format(order.data().amountPayable()));
		} else {
			mOrderTotalText.setText(ws.formatter().format(Money.ZERO));
		}
	}

	private void updateSelection(Workspace ws) {
		SelectableOrderData selection = ws.extraOrderSelection();

		OrderAdapter adapter = (OrderAdapter) mSelectionList.getAdapter();
		// The selection adapter is created only once a selection exists. When the selection goes
		// away, the adapter is kept but emptied and the total is reset to zero.
		if (selection != null) {
			if (adapter == null) {
				Session.ServerId serverId = ws.session().serverId();
				OrderListOptions options = new OrderListOptions.Builder(getActivity(), ws.settings())
						.markNewItem(serverId == Session.ServerId.FuturePOS)
						.singleTouchZone(true)
						.useWhiteTheme()
						.build();
				mSelectionList.setLayoutManager(new LinearLayoutManager(mOrderList.getContext(), LinearLayoutManager.VERTICAL, false));
				mSelectionList.addItemDecoration(new DividerItemDecoration(mOrderList.getContext(),DividerItemDecoration.VERTICAL));
				// No click handler is passed, and selection is turned off, so rows in this list do
				// not feed back into actions the way order rows do.
				adapter = new OrderAdapter(options, null);
				adapter.setSelectable(false); // Selection is not selectable
				mSelectionList.setAdapter(adapter);
			}
			adapter.setData(selection);
			mSelectionTotalText.setText(ws.formatter().format(selection.data().amountPayable()));
		} else {
			if (adapter != null) {
				adapter.setData(null);
			}
			mSelectionTotalText.setText(ws.formatter().format(Money.ZERO));
		}
	}

}
