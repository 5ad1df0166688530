/*
 * Shows the payment screen for one order: its lines, the amount payable, a grid of payment-method
 * buttons, a numeric keypad with an input field, and toolbars. The constructor wires the views
 * from the fragment's layout, and updateUI later redraws them from a Workspace snapshot, creating
 * the order-list adapter only once the first order arrives. The keypad and buttons report to the
 * shared action click handler, and keypad tokens come back through updateNumberInput. When there
 * are more payment methods than grid cells, the last cell becomes an overflow button that opens a
 * popup list of the remaining methods.
 */
package nl.miribex.mpos.ui.payment;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.RoundedAmount;
import com.zalteto.epos.services.data.UIOptions;
import com.zalteto.epos.services.utils.Formatter;

import info.javaperformance.money.Money;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.common.GridSpacingItemDecoration;
import nl.miribex.mpos.ui.common.NumberInputHelper;
import nl.miribex.mpos.ui.common.NumpadView;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.ui.common.toolbar.ToolbarMenu;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.orderlist.OrderAdapter;
import nl.miribex.mpos.ui.orderlist.OrderListOptions;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.PaymentMethodPicture;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class PaymentView extends WorkspaceView {
    private final RecyclerView mOrderList;
    private final NumpadView mPaymentCalculator;
    private final RecyclerView mPaymentMethodsGrid;
    private final TextView mAmountPayableValue;
    private final NumberInputHelper mNumberInputHelper;
    private final TextView takeAwayText;
    private final ImageView mButtonExpand;
    private final int mExpandImageId;
    private final int mCollapseImageId;

    /**
     * Views come from the fragment's own view, so it must be inflated before this runs. The order
     * list gets no adapter here, so the inline-menu methods below that cast and use it need
     * updateUI to have shown an order first.
     */
    public PaymentView(WorkspaceFragment owner, MainView mainView, Settings settings) {
        super(owner, mainView);

        ViewGroup layout = (ViewGroup) owner.getView();

        LayoutTransition layoutTransition = layout.getLayoutTransition();
        if (layoutTransition != null) {
            // Once the order list's animated layout change ends, the list is scrolled to its last
            // line again if the bottom panel is expanded, because an earlier scroll ran against
            // the list's old size.
            layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup parent, View view, int transitionType) {
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup parent, View view, int transitionType) {
                    if (view.getId() == R.id.payment_order_list && isBottomPanelExpanded()) {
                        scrollOrderListToBottom();
                    }
                }
            });
        }

        takeAwayText = layout.findViewById(R.id.payment_take_away_id);

        mOrderList = layout.findViewById(R.id.payment_order_list);

        mAmountPayableValue = layout.findViewById(R.id.payment_amount_payable_value);

        // Resolves theme attributes to drawable resource ids. A missing attribute yields 0, and
        // the TypedArray is recycled right after reading.
        int[] attrs = new int[]{R.attr.ic_expand, R.attr.ic_collapse};
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(attrs);
        mExpandImageId = typedArray.getResourceId(0, 0);
        mCollapseImageId = typedArray.getResourceId(1, 0);
        typedArray.recycle();

        // Rows times the configured column count caps the grid's cells; for example, 4 columns and
        // 2 rows give 8 buttons.
        int rowsCount;
        if (UiUtils.getOrientation(getActivity()) == 3) {
            rowsCount = 3;
        } else {
            rowsCount = 2;
        }

        int columnsCount = owner.getWorkspace().settings().getInt(Settings.Meta.PAYMENT_COLUMNS);

        int pixelsBetweenItems = UiUtils.getPixels(1, 8);

        mPaymentMethodsGrid = layout.findViewById(R.id.payment_methods_grid);
        mPaymentMethodsGrid.setHasFixedSize(true);

        // remove vertical scrolling
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnsCount) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        mPaymentMethodsGrid.setLayoutManager(layoutManager);
        // The decoration gets the same column count as the layout manager so its spacing matches
        // the grid's columns.
        mPaymentMethodsGrid.addItemDecoration(new GridSpacingItemDecoration(columnsCount, pixelsBetweenItems, false));
        mPaymentMethodsGrid.setAdapter(new PaymentMethodsAdapter(getActionClickHandler(), rowsCount, columnsCount));

        Formatter formatter = owner.getWorkspace().formatter();

        EditText vInputText = layout.findViewById(R.id.payment_calc_input_value);
        mNumberInputHelper = new NumberInputHelper(formatter, vInputText);

        mPaymentCalculator = layout.findViewById(R.id.payment_calculator);
        mPaymentCalculator.setPaymentScreenMode();
        mPaymentCalculator.setDecimalSeparator(formatter.getDecimalSeparator());
        mPaymentCalculator.setOnClickHandler(getActionClickHandler());

        // Some layouts have no expand button, so the listener is set only when it exists;
        // expandBottomPanel uses it without this check.
        mButtonExpand = layout.findViewById(R.id.payment_expand_btn);
        if (mButtonExpand != null) {
            mButtonExpand.setOnClickListener(getActionClickHandler());
        }

        UIOptions uiOpt = owner.getWorkspace().session().uiOptions();
        // UI options go to the action controller before any toolbar is set up from them.
        getActionController().setUiOptions(uiOpt);

        // Display orientations 1 and 2 use the screen's own order-info toolbar and 3 uses the
        // app-level one; any other value sets up no toolbars.
        switch (getDisplayOrientation()) {
            case 1:
                setPrimaryToolbar(R.id.app_toolbar, R.menu.payment_screen_phone);
                setOrderInfoToolbar(R.id.payment_screen_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOpt);
                break;
            case 2:
                setPrimaryToolbar(R.id.app_toolbar, R.menu.payment_screen_tablet);
                setOrderInfoToolbar(R.id.payment_screen_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOpt);
                break;
            case 3:
                setPrimaryToolbar(R.id.app_toolbar, R.menu.payment_screen_tablet);
                setOrderInfoToolbar(R.id.app_order_info_toolbar, ToolbarMenu.ORDER_INFO_MENU, uiOpt);
                break;
        }

        if (takeAwayText != null) {
            takeAwayText.setTextSize(settings.getFloat(Settings.Meta.ORDER_FONTSIZE1));
        }
    }

    /**
     * Save and restore only cover the typed keypad input, delegated to the helper.
     */
    public void onSaveState(Bundle state) {
        mNumberInputHelper.saveState(state);
    }

    public void onRestoreState(Bundle state) {
        mNumberInputHelper.restoreState(state);
    }

    @Override
    public void scrollOrderListToBottom() {
        OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
        if (adapter != null) {
            mOrderList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    @Override
    public Money getInputValue() {
        return mNumberInputHelper.getValue();
    }

    public NumberInputHelper getNumberInputHelper() {
        return mNumberInputHelper;
    }

    /**
     * Requires the order-list adapter to exist, i.e. updateUI must already have shown an order.
     */
    int getOrderItemInlineMenuPosition() {
        OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
        return adapter.getInlineMenuPosition();
    }

    @Override
    public void showTakeAwayText(String text) {
        // Unlike updateUI, this does not check for a missing view. A null text hides the label,
        // while an empty string leaves it visible.
        takeAwayText.setText(text);
        takeAwayText.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the grid, keypad and input together. The button icon switches to the opposite
     * action, collapse while expanded and expand while collapsed.
     */
    void expandBottomPanel(boolean expand) {
        if (expand) {
            mButtonExpand.setImageResource(mCollapseImageId);
            mNumberInputHelper.setEnabled(true);
            mPaymentMethodsGrid.setVisibility(View.VISIBLE);
            mPaymentCalculator.setVisibility(View.VISIBLE);
        } else {
            mButtonExpand.setImageResource(mExpandImageId);
            mNumberInputHelper.setEnabled(false);
            mPaymentMethodsGrid.setVisibility(View.GONE);
            mPaymentCalculator.setVisibility(View.GONE);
        }
    }

    boolean isBottomPanelExpanded() {
        // The keypad's visibility is the only record of the panel state, so expandBottomPanel must
        // keep it in step with the grid.
        return mPaymentCalculator.getVisibility() == View.VISIBLE;
    }

    void removeOrderItemInlineMenu() {
        OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
        adapter.hideInlineMenu();
    }

    void showOrderItemInlineMenu(int position, List<ToolbarItem> toolbarItems) {
        OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
        // Scrolls only when the adapter reports that it showed the menu, and targets the row just
        // after the given position.
        if (adapter.showInlineMenu(position, toolbarItems)) {
            mOrderList.smoothScrollToPosition(position + 1);
        }
    }

    /**
     * Maps keypad tokens: "C" clears, "<" deletes one character and "." adds the formatter's
     * separator. Every other string goes to addDigit unchecked.
     */
    void updateNumberInput(String value) {
        switch (value) {
            case "C":
                mNumberInputHelper.clear();
                break;
            case "<":
                mNumberInputHelper.backSpace();
                break;
            case ".":
                mNumberInputHelper.addDecimalSeparator();
                break;
            default:
                mNumberInputHelper.addDigit(value);
        }
    }

    /**
     * Picks one of three toolbar states. An open, writable order enables its actions by flag. A
     * closed or read-only order disables everything except close and go back. With no order, only
     * go back stays enabled.
     */
    private void updateToolbarMenu(OrderData orderData) {
        if (orderData != null) {
            boolean orderCanBeClosed = orderData.isOrderCanBeClosed();
            boolean paymentCanBeClosed = orderData.isPaymentCanBeClosed();
            // The blank check runs on relation and description joined together, so it is true when
            // either adds non-whitespace text.
            boolean isOrderInfo = (StringUtils.isNotBlank(orderData.relation() + orderData.description()));
            // attribute 16 marks a read-only order
            boolean isReadOnly = orderData.attribute(OrderData.READ_ONLY);

            SparseBooleanArray toolbarItems = new SparseBooleanArray();
            if (!orderCanBeClosed && !isReadOnly) {
                // Payment done but order open: confirm is enabled and both print items are
                // disabled; with payment still open, the reverse holds.
                toolbarItems.put(R.id.menu_tender_confirm_order, paymentCanBeClosed);
                toolbarItems.put(R.id.menu_tender_close_order, false);
                toolbarItems.put(R.id.menu_tender_print, !paymentCanBeClosed);
                toolbarItems.put(R.id.menu_tender_print_selection, !paymentCanBeClosed);
                toolbarItems.put(R.id.action_order_info, isOrderInfo);
                // Price level and guest count are enabled only when positive, and their current
                // values are also passed to the controller for display.
                toolbarItems.put(R.id.action_price_level, orderData.priceLevel() > 0);
                toolbarItems.put(R.id.action_price_level_unset, false);
                toolbarItems.put(R.id.action_guest_number_info, orderData.numberOfPersons() > 0);

                getActionController()
                        .setEnabled(toolbarItems)
                        .setValue(R.id.action_price_level, orderData.priceLevel())
                        .setValue(R.id.action_guest_number_info, orderData.numberOfPersons());
            } else {
                toolbarItems.put(R.id.menu_tender_close_order, true);
                toolbarItems.put(R.id.action_go_back, true);

                // disableAll runs first, so only the two items put above end up enabled.
                getActionController().disableAll().setEnabled(toolbarItems);
            }
        } else {
            getActionController().disableAll().setEnabled(R.id.action_go_back, true);
        }
    }

    @Override
    public void updateUI(Workspace data) {
        SelectableOrderData orderData = data.order();
        if (orderData != null) {
            setTitle(data.area().title());

            OrderData order = orderData.data();
            updateToolbarMenu(order);

            List<PaymentMethod> paymentMethods = data.paymentMethods();
            if (paymentMethods != null) {
                PaymentMethodsAdapter paymentAdapter = (PaymentMethodsAdapter) mPaymentMethodsGrid.getAdapter();
                // Methods are loaded only while the grid is empty, so later lists are ignored
                // until the no-order branch clears it.
                if (paymentAdapter.getItemCount() == 0) {
                    paymentAdapter.setPaymentMethods(data.paymentMethods());
                }
                // Rounding is refreshed on every update, even when the method list itself is kept.
                paymentAdapter.setRounding(order.rounding());
            }
            // Only orientations 1 and 2 toggle the order-info toolbar; for 3 it keeps the state
            // set in the constructor.
            switch (getDisplayOrientation()) {
                case 1:
                case 2:
                    // The toolbar shows when there is order text, a positive price level or a
                    // positive guest count.
                    boolean showInfoToolbar = (StringUtils.isNotBlank(order.relation() + order.description())
                            || order.priceLevel() > 0
                            || order.numberOfPersons() > 0);
                    showOrderInfoToolbar(showInfoToolbar);
                    break;
            }

            updateTakeAwayId(data);

            OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
            // The adapter, layout manager and divider are created once, on the first update that
            // has an order; the later setData call then reuses them.
            if (adapter == null) {
                final OrderListOptions options = new OrderListOptions.Builder(getActivity(), data.settings())
                                                                     .singleTouchZone(true)
                                                                     .useWhiteTheme()
                                                                     .build();

                final RecyclerView list = mOrderList;
                list.setLayoutManager(new LinearLayoutManager(list.getContext(), LinearLayoutManager.VERTICAL, false));
                list.addItemDecoration(new DividerItemDecoration(mOrderList.getContext(), DividerItemDecoration.VERTICAL));

                adapter = new OrderAdapter(options, getActionClickHandler());
                mOrderList.setAdapter(adapter);
            }
            adapter.setData(orderData);
            // Each refresh ends on the last order line.
            scrollOrderListToBottom();

            mAmountPayableValue.setText(data.formatter().format(order.amountPayable()));
        } else {
            setTitle("");

            updateToolbarMenu(null);

            switch (getDisplayOrientation()) {
                case 1:
                case 2:
                    showOrderInfoToolbar(false);
                    break;
            }

            PaymentMethodsAdapter paymentAdapter = (PaymentMethodsAdapter) mPaymentMethodsGrid.getAdapter();
            // A null list resets the grid count to 0, which lets the next order load its payment
            // methods again.
            paymentAdapter.setPaymentMethods(null);

            if (takeAwayText != null) {
                takeAwayText.setText("");
                takeAwayText.setVisibility(View.GONE);
            }

            OrderAdapter adapter = (OrderAdapter) mOrderList.getAdapter();
            if (adapter != null) {
                adapter.setData(null);
            }
            // The amount field shows a formatted zero instead of being blanked.
            mAmountPayableValue.setText(data.formatter().format(Money.ZERO));
        }
    }

    /**
     * Grid capacity is columns times rows. When the method list is longer, the last cell holds all
     * remaining methods as one overflow button.
     */
    private static class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodVH> {
        private final OnClickHandler onClickHandler;
        private final int maxRowCount;
        private final int columnsCount;

        private int buttonsCount;
        private int spinnerItemsCount;
        private List<PaymentMethod> paymentMethods;
        private List<RoundedAmount> rounding;

        PaymentMethodsAdapter(OnClickHandler onClickHandler, int maxRows, int maxColumns) {
            this.onClickHandler = onClickHandler;
            this.maxRowCount = maxRows;
            this.columnsCount = maxColumns;
        }

        @Override
        public PaymentMethodVH onCreateViewHolder(ViewGroup parent, int viewType) {
            PaymentButton btn = new PaymentButton(parent.getContext());
            btn.setOnClickHandler(onClickHandler);
            return new PaymentMethodVH(btn);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(PaymentMethodVH holder, int position) {
            PaymentButton btn = (PaymentButton) holder.itemView;
            // Only the last cell, and only when methods overflow, becomes the overflow button.
            if (position == buttonsCount - 1 && spinnerItemsCount > 0) {
                // With 8 cells and 11 methods, spinnerItemsCount is 4, so positions 0 to 6 show
                // methods 0 to 6 and position 7 gets subList(7, 11), methods 7 to 10.
                int fromIndex = (paymentMethods.size() - spinnerItemsCount);
                int toIndex = paymentMethods.size();
                btn.setPaymentMethods(paymentMethods.subList(fromIndex, toIndex));
            } else {
                btn.setPaymentMethod(paymentMethods.get(position));

            }
            // Every cell gets the same rounding list, which the button uses for its amount text or
            // its popup.
            btn.setRounding(rounding);
        }

        @Override
        public int getItemCount() {
            return buttonsCount;
        }

        /**
         * One cell is kept for the overflow button, which is why one extra method is counted: 11
         * methods in 8 cells give 7 plain buttons plus 4 in the popup. The list is stored as
         * given, not copied.
         */
        public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
            final int itemsCount = columnsCount * maxRowCount;
            if (paymentMethods != null && paymentMethods.size() > itemsCount) {
                this.buttonsCount = itemsCount;
                this.spinnerItemsCount = (paymentMethods.size() - itemsCount + 1);
            } else {
                this.buttonsCount = (paymentMethods != null ? paymentMethods.size() : 0);
                this.spinnerItemsCount = 0;
            }
            this.paymentMethods = paymentMethods;
            notifyDataSetChanged();
        }

        public void setRounding(List<RoundedAmount> rounding) {
            this.rounding = rounding;
            notifyDataSetChanged();
        }
    }

    static class PaymentMethodVH extends RecyclerView.ViewHolder {
        PaymentMethodVH(View itemView) {
            super(itemView);
        }
    }

    /**
     * One view serves two modes: a single payment method with icon, title and rounded amount, or
     * an overflow button showing only text3 that opens a popup of methods.
     */
    private static class PaymentButton extends FrameLayout {
        private final TextView text1;
        private final TextView text2;
        private final TextView text3;
        private final ImageView icon;
        private OnClickHandler onClickHandler;
        private PaymentMethod paymentMethod;
        private List<RoundedAmount> rounding;
        private List<PaymentMethod> paymentMethods;

        public PaymentButton(Context context) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.view_payment_button2, this, true);
            icon = view.findViewById(R.id.icon);
            text1 = view.findViewById(R.id.text1);
            text2 = view.findViewById(R.id.text2);
            text3 = view.findViewById(R.id.text3);

            setForeground(UiUtils.getDrawable(context, R.attr.selectableItemBackground));
            setBackgroundResource(R.color.pay_button_background_color);
            setClickable(true);
        }

        public void setOnClickHandler(OnClickHandler onClickHandler) {
            this.onClickHandler = onClickHandler;
        }

        /**
         * In single mode the view's id and tag carry the action id and the method, so the shared
         * handler learns which method was tapped. text1 is cleared here and filled by setRounding,
         * which the adapter calls right after binding.
         */
        public void setPaymentMethod(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;
            icon.setVisibility(View.VISIBLE);
            text1.setVisibility(View.VISIBLE);
            text2.setVisibility(View.VISIBLE);
            text3.setVisibility(View.GONE);
            text1.setText("");
            text2.setText(paymentMethod.title());

            Drawable drawable = PaymentMethodPicture.getPictureDrawable(getContext(), paymentMethod.picture());
            icon.setImageDrawable(drawable);
            setId(R.id.action_payment_method);
            setTag(paymentMethod);
            setEnabled(true);
            setOnClickListener(onClickHandler);
            setOnLongClickListener(onClickHandler);
        }

        /**
         * Overflow mode drops the long-click action and hides the icon and first two texts. Each
         * click builds a new popup from the list captured here.
         */
        public void setPaymentMethods(final List<PaymentMethod> paymentMethods) {
            this.paymentMethods = paymentMethods;

            icon.setVisibility(View.GONE);
            text1.setVisibility(View.GONE);
            text2.setVisibility(View.GONE);
            text3.setVisibility(View.VISIBLE);

            setOnLongClickListener(null);
            setOnClickListener(view -> {
                // The popup is themed from the parent's context wrapped in the light style.
                ContextThemeWrapper context = new ContextThemeWrapper(((View) this.getParent()).getContext(), R.style.FuturePos_Light);

                ListPopupWindow popupMenu = new ListPopupWindow(context);
                // rounding is read when the click happens, so the popup shows the most recent
                // amounts set on this button.
                NumpadView.Adapter adapter = new NumpadView.Adapter(context, paymentMethods, rounding);
                popupMenu.setAdapter(adapter);
                popupMenu.setModal(true);
                // A pick dismisses the popup and reports a short tap with the same action id as a
                // single button, passing the chosen method as the value.
                popupMenu.setOnItemClickListener((parent, view1, position, id) -> {
                    popupMenu.dismiss();
                    if (onClickHandler != null) {
                        PaymentMethod paymentMethod = paymentMethods.get(position);
                        onClickHandler.onClick(R.id.action_payment_method, OnActionClickListener.SHORT_TAP, paymentMethod);
                    }
                });
                // The popup is at least the minimum width: content measuring below it is widened
                // to the minimum, and wider content keeps its measured width.
                int menuMinWidth = UiUtils.getPixels(1, 160);
                int w = UiUtils.measurePopupMenuContentWidth(getContext(), adapter);
                if (w < menuMinWidth) {
                    w = menuMinWidth;
                }
                popupMenu.setContentWidth(w);
                popupMenu.setAnchorView(view);
                popupMenu.setVerticalOffset(-32);
                popupMenu.show();
            });
        }

        /**
         * The amount text is updated only while a single method is bound. RoundedAmount.of finds
         * the entry for that method's id in the list.
         */
        public void setRounding(List<RoundedAmount> rounding) {
            this.rounding = rounding;
            if (paymentMethod != null) {
                text1.setText(RoundedAmount.of(rounding, paymentMethod.id()));
            }
        }
    }
}
