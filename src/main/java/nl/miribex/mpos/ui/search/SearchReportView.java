/*
 * Shows one searched order as a scrolling, receipt-like list with a speed-dial menu of order
 * actions. setData keeps the summary and order data for later callbacks, then the adapter runs a
 * ReportBuilder that visits each order item and flattens it into ReportItem rows of four view
 * types: header, product, payment and total. The adapter picks a view holder for each row type,
 * and the holder copies the ReportItem fields into its text views. Clicks on the close button, on
 * speed-dial actions and on per-row status icons all go to the one OnActionClickListener. A
 * ReportFormatter must be assigned before setData, since the builder and the holders use it to
 * format money and dates.
 */
package nl.miribex.mpos.ui.search;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderComponent;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemVisitor;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import info.javaperformance.money.Money;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.GridSpacingItemDecoration;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class SearchReportView extends FrameLayout {

    /**
     * getItemViewType returns these values and onCreateViewHolder switches on them, so each value
     * must stay distinct.
     */
    final static int HEADER_ITEM = 0;
    final static int PRODUCT_ITEM = 1;
    final static int PAYMENT_ITEM = 2;
    final static int TOTAL_ITEM = 3;

    /**
     * Lint uses this IntDef to limit ReportItem.viewType to the four constants above; with SOURCE
     * retention it leaves nothing at runtime.
     */
    @IntDef({HEADER_ITEM, PRODUCT_ITEM, PAYMENT_ITEM, TOTAL_ITEM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    private final RecyclerView reportList;
    private final SpeedDialView speedDialView;
    /**
     * This listener is optional; every callback checks it for null before using it.
     */
    private OnActionClickListener onActionClickListener;
    /**
     * Required before setData, which throws IllegalStateException when it is null; it is also read
     * on every bind to format dates.
     */
    private ReportFormatter reportFormatter;
    /**
     * Replaced on each setData call and sent as the payload of speed-dial action clicks, so the
     * listener knows which order the action applies to.
     */
    private SearchReportData reportData;
    /**
     * Resolved once from the theme. It restores the default text colour on recycled rows whose
     * colour was overridden by a highlight.
     */
    private final int primaryTextColor;

    public SearchReportView(@NonNull Context context) {
        this(context, null);
    }

    public SearchReportView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        primaryTextColor = UiUtils.resolveColorAttr(context, android.R.attr.textColorPrimary);

        // Inflating with attachToRoot true adds the layout's children to this FrameLayout, so the
        // lookups below search this view's own hierarchy.
        View root = LayoutInflater.from(context).inflate(R.layout.view_search_report, this, true);

        reportList = root.findViewById(R.id.report_list);
        reportList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The spacing is 4 when getOrientation returns 3 and 1 otherwise; getPixels converts it
        // before it goes to the single-column decoration.
        int verticalSpacing = (UiUtils.getOrientation(context) == 3) ? 4 : 1;
        reportList.addItemDecoration(new GridSpacingItemDecoration(1,
                UiUtils.getPixels(1, verticalSpacing), true));
        TotalItemDecoration itemDecoration = new TotalItemDecoration(getContext());
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.black_divider));
        reportList.addItemDecoration(itemDecoration);
        // The adapter starts with no list, so getItemCount returns 0 until setData fills it.
        reportList.setAdapter(new OrderReportAdapter());

        ImageButton closeButton = root.findViewById(R.id.report_close);
        // The close tap reports the button's own view id, position -1 and no payload.
        closeButton.setOnClickListener(view -> {
            if (onActionClickListener != null) {
                onActionClickListener.onActionClick(view.getId(), -1, OnActionClickListener.SHORT_TAP, null);
            }
        });

        speedDialView = root.findViewById(R.id.speed_dial);
        // Each action reports its action item id, with the current reportData as payload.
        // Returning false lets the speed dial close after the selection.
        speedDialView.setOnActionSelectedListener(actionItem -> {
            if (onActionClickListener != null) {
                onActionClickListener.onActionClick(actionItem.getId(), -1,
                        OnActionClickListener.SHORT_TAP, reportData);
            }
            return false;
        });

        speedDialView.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                // Returning false does not consume the main-button tap, so the speed dial handles
                // it itself.
                return false;
            }

            @Override
            public void onToggleChanged(boolean isOpen) {
                if (onActionClickListener != null) {
                    // The open and closed states map to two separate action ids, so the listener
                    // can react to each one.
                    int id = isOpen ? R.id.action_speed_dial_open : R.id.action_speed_dial_closed;
                    onActionClickListener.onActionClick(id, -1, OnActionClickListener.SHORT_TAP, null);
                }
            }
        });
        // The overlay is attached so that the dial draws it while it is open.
        SpeedDialOverlayLayout overlayLayout = root.findViewById(R.id.speed_dial_overlay);
        speedDialView.setOverlayLayout(overlayLayout);
    }

    /**
     * The report rows are rebuilt first, then the speed-dial actions are chosen. Action items are
     * added on each call without removing earlier ones, and this method only ever sets visibility
     * to GONE. Example: for a local order that is closed and cannot be reopened, with
     * showPrintButtons false, no item is added, hasItems stays false and the dial is hidden.
     */
    public void setData(OrderSummaryItem summaryItem, OrderData orderData, boolean showPrintButtons) {
        if (reportFormatter == null)
            throw new IllegalStateException("ReportFormatter must be assigned before");

        reportData = new SearchReportData(summaryItem, orderData);
        // show receipt as text
        ((OrderReportAdapter)reportList.getAdapter()).setData(summaryItem, orderData);
        boolean hasItems = false;

        if (showPrintButtons) {
            hasItems = true;
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.action_print_order_selection,
                    R.drawable.ic_reprint_reopen_dark)
                    .setLabel(R.string.tender_menu_action_print_selection).create());
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.action_print_order,
                    R.drawable.ic_reprint_reopen_white)
                    .setLabel(R.string.tender_menu_action_print).create());
        }

        // Open orders get the open action, and closed orders get it only when CAN_BE_REOPENED is
        // set. Both use action_open_order and differ only in their label.
        if (!summaryItem.attribute(OrderSummaryItem.Attributes.CLOSED)) {
            hasItems = true;
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.action_open_order,
                    R.drawable.ic_reopen_order_white)
                    .setLabel(R.string.search_open_order).create());
        } else if (summaryItem.attribute(OrderSummaryItem.Attributes.CAN_BE_REOPENED)) {
            hasItems = true;
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.action_open_order,
                    R.drawable.ic_reopen_order_white)
                    .setLabel(R.string.search_reopen_order).create());
        }

        // Non-local orders hide the whole dial even when print or open actions were added above.
        if (!summaryItem.isLocalOrder()) {
            hasItems = false;
        }

        if (!hasItems) {
            speedDialView.setVisibility(GONE);
        }
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.onActionClickListener = listener;
    }

    public void setReportFormatter(ReportFormatter reportFormatter) {
        this.reportFormatter = reportFormatter;
    }

    /**
     * Pairs the summary with the full order data, so both travel together as one listener payload.
     */
    public static class SearchReportData {
        public final OrderSummaryItem summaryData;
        public final OrderData orderData;

        public SearchReportData(OrderSummaryItem summaryData, OrderData orderData) {
            this.summaryData = summaryData;
            this.orderData = orderData;
        }
    }

    /**
     * One flat row model shared by all four view types. Each maker fills only the fields its
     * holder reads, and color 0 means "use the theme's primary text colour".
     */
    public static class ReportItem {
        @Type final int viewType;
        int color = 0;
        UUID id;
        OrderStatus status;
        public List<String> statusList;
        public String title;
        String number;
        String timestamp;
        String quantity;
        String bruttoPrice;
        String nettoPrice;
        String vat;
        String waiter;
        String extraHeader;
        /**
         * Set from the parity of the order item's index, so every row that comes from one order
         * item shares the same background.
         */
        boolean hasZebraBackground;

        ReportItem(@Type int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Visitor that adds ReportItem rows to one list. The adapter calls addHeader first, then
     * setLineNumber and accept for each order item, then addTotal, then build. hasZebra carries
     * the current item's parity into every row that the visit creates.
     */
    private class ReportBuilder implements OrderItemVisitor<Void> {

        final List<ReportItem> reportItems = new ArrayList<>();
        boolean hasZebra;
        /**
         * Makes sure the blank payment marker and the early-payment header are added only once,
         * just before the first PAYMENT item.
         */
        boolean showEarlyPaymentHeader = true;

        @Override
        public Void acceptOrderItem(OrderItem item) {
            // Item types not listed in this switch add no rows.
            switch (item.type()) {
                case PAYMENT:
                    // The blank PAYMENT_ITEM row added here is the first payment-type row in the
                    // list, so addTotal inserts the order total directly above it.
                    if (showEarlyPaymentHeader) {
                        reportItems.add(new ReportItem(PAYMENT_ITEM));
                        reportItems.add(makeEarlyPaymentHeader());
                        showEarlyPaymentHeader = false;
                    }
                    reportItems.add(makePaymentItem(item));
                    break;
                // TENDER items never trigger the early-payment header.
                case TENDER:
                    reportItems.add(makePaymentItem(item));
                    break;
                // A discount is a single line, with no top lines, bottom lines or extra options.
                case DISCOUNT:
                    reportItems.add(makeOrderItem(item, hasZebra));
                    break;
                // Rows are added as main line, top lines, extra options, then bottom lines, all
                // with the item's zebra flag; null extra options add nothing.
                case SALES:
                case RECYCLING:
                    reportItems.add(makeOrderItem(item, hasZebra));
                    addLines(item.topLines());

                    List<ExtraOptionsItem> extraOptions = item.extraOptions();
                    if (extraOptions != null) {
                        for (ExtraOptionsItem extraItem : extraOptions) {
                            reportItems.add(makeExtraOption(item, extraItem, hasZebra));
                        }
                    }

                    addLines(item.bottomLines());
                    break;
            }
            return null;
        }

        /**
         * Each inner menu item adds its own line, lines and options between the outer item's top
         * and bottom lines. The inner line takes the inner item's status, while its extra options
         * take the outer item's status.
         */
        @Override
        public Void acceptFrenchItem(FrenchOrderItem item) {
            // FrenchOrderItem
            reportItems.add(makeOrderItem(item, hasZebra));
            addLines(item.topLines());

            for (FrenchMenuItem innerItem : item.menuItems()) {
                reportItems.add(makeInnerFrenchItem(innerItem, hasZebra));
                addLines(innerItem.topLines());

                for (ExtraOptionsItem optionsItem : innerItem.extraOptions()) {
                    reportItems.add(makeExtraOption(item, optionsItem, hasZebra));
                }

                addLines(innerItem.bottomLines());
            }
            addLines(item.bottomLines());
            return null;
        }

        /**
         * Inner promotion items go through makeInnerItem, which sets no id or statusList, so only
         * the outer promotion row can show a status icon. Their extra options take the outer
         * promotion's status.
         */
        @Override
        public Void acceptPromotionItem(PromotionsOrderItem orderItem) {
            // PromotionsOrderItem
            reportItems.add(makeOrderItem(orderItem, hasZebra));
            addLines(orderItem.topLines());

            for (OrderItem innerItem : orderItem.promotions()) {
                reportItems.add(makeInnerItem(innerItem, hasZebra));
                addLines(innerItem.topLines());

                if (innerItem.extraOptions() != null) {
                    for (ExtraOptionsItem extraItem : innerItem.extraOptions()) {
                        reportItems.add(makeExtraOption(orderItem, extraItem, hasZebra));
                    }
                }
                addLines(innerItem.bottomLines());
            }
            addLines(orderItem.bottomLines());
            return null;
        }

        /**
         * Builds the single header row. extraHeader is set only for a deleted area, and the header
         * holder shows the warning line only when that text is not blank.
         */
        void addHeader(OrderSummaryItem summary, OrderData data) {
            ReportItem header = new ReportItem(HEADER_ITEM);
            header.id = data.id();
            header.number = UiUtils.getOrderSequence(summary.sequenceCode(), getContext());
            header.title = data.areaName();
            header.timestamp = reportFormatter.formatOrderTimestamp(data.createOrderTime(), data.closeOrderTime());
            header.extraHeader = summary.attribute(OrderSummaryItem.Attributes.DELETED_AREA) ?
                    getResources().getString(R.string.search_header_table_deleted) : null;

            reportItems.add(header);
        }

        /**
         * When the list has a payment row, a total of data.total() is inserted before the first
         * one, and a closing total is always appended. Example: total 30.00 and early payments
         * 10.00 give rows ending in: products, 30.00, marker, header, payments, 10.00. With no
         * payments nothing is inserted, and with null or zero early payments the closing total is
         * data.total().
         */
        void addTotal(OrderData data) {
            boolean totalAdded = false;
            // The insert moves the current row to i+1, so the loop sees it again on the next pass;
            // totalAdded stops a second insert.
            for (int i=0; i < reportItems.size(); i++) {
                ReportItem item = reportItems.get(i);
                if (!totalAdded && item.viewType == PAYMENT_ITEM) {
                    totalAdded = true;
                    reportItems.add(i, makeTotalItem(data.total()));
                }
            }
            // the closing total shows the early payments amount when there is one, otherwise the order total
            Money amountEarlyPayments = data.totalAmountEarlyPayments();
            Money sum = (amountEarlyPayments != null && !amountEarlyPayments.equals(Money.ZERO))
                    ? amountEarlyPayments : data.total();

            reportItems.add(makeTotalItem(sum));
        }

        /**
         * Returns the builder's own list, which the adapter then keeps as its data.
         */
        List<ReportItem> build() {
            return reportItems;
        }

        /**
         * Even indexes set hasZebra: index 0 gives true, index 1 gives false, index 2 gives true.
         */
        void setLineNumber(int position) {
            hasZebra = position % 2 == 0;
        }

        /**
         * A null list adds nothing. Line rows get no id or status, so they are never struck
         * through and never show a status icon.
         */
        private void addLines(List<? extends OrderComponent> lines) {
            if (lines != null) {
                for (OrderComponent component : lines) {
                    ReportItem item = new ReportItem(PRODUCT_ITEM);
                    item.hasZebraBackground = hasZebra;
                    fillColumns(component, item);
                    reportItems.add(item);
                }
            }
        }

        /**
         * Maps the generic component columns onto row fields. column3 goes to nettoPrice and
         * column4 to bruttoPrice, and timestamp stays raw until the holder formats it.
         */
        private void fillColumns(OrderComponent component, ReportItem item) {
            item.timestamp = component.search1();
            item.title = component.column1();
            item.quantity = component.column2();
            item.nettoPrice = component.column3();
            item.bruttoPrice = component.column4();
            item.vat = component.search6(); // vat
            item.waiter = component.search7();
            item.color = getColor(component.highlight());
        }

        /**
         * This is the only maker that copies the id and statusList, so only top-level order rows
         * can show the status icon.
         */
        private ReportItem makeOrderItem(OrderItem item, boolean drawZebra) {
            ReportItem reportItem = new ReportItem(PRODUCT_ITEM);
            reportItem.hasZebraBackground = drawZebra;
            reportItem.id = item.id();
            reportItem.status = item.status();
            reportItem.statusList = item.statusList();
            fillColumns(item, reportItem);
            return reportItem;
        }

        /**
         * Payment rows always set the zebra flag; PaymentViewHolder then alternates their
         * background by adapter position.
         */
        private ReportItem makePaymentItem(OrderItem item) {
            ReportItem reportItem = new ReportItem(PAYMENT_ITEM);
            reportItem.hasZebraBackground = true;
            reportItem.id = item.id();
            reportItem.status = item.status();
            fillColumns(item, reportItem);
            return reportItem;
        }

        /**
         * The amount is formatted here, so the total holder only sets text.
         */
        private ReportItem makeTotalItem(Money amount) {
            ReportItem item = new ReportItem(TOTAL_ITEM);
            item.bruttoPrice = reportFormatter.formatMoney(amount);
            return item;
        }

        /**
         * Uses the PAYMENT_ITEM type, so PaymentViewHolder binds it. Its zebra flag is false, so
         * it always gets the even-row background.
         */
        private ReportItem makeEarlyPaymentHeader() {
            ReportItem item = new ReportItem(PAYMENT_ITEM);
            item.title = getResources().getString(R.string.search_header_early_payment);
            return item;
        }

        /**
         * The status comes from the parent item, so options of a deleted or moved parent are
         * struck through with it.
         */
        private ReportItem makeExtraOption(OrderItem item, ExtraOptionsItem extraItem, boolean drawZebra) {
            ReportItem reportItem = new ReportItem(PRODUCT_ITEM);
            reportItem.hasZebraBackground = drawZebra;
            reportItem.status = item.status();
            fillColumns(extraItem, reportItem);
            return reportItem;
        }

        private ReportItem makeInnerItem(OrderItem item, boolean drawZebra) {
            ReportItem reportItem = new ReportItem(PRODUCT_ITEM);
            reportItem.hasZebraBackground = drawZebra;
            reportItem.status = item.status();
            fillColumns(item, reportItem);
            return reportItem;
        }

        private ReportItem makeInnerFrenchItem(FrenchMenuItem item, boolean hasZebra) {
            ReportItem reportItem = new ReportItem(PRODUCT_ITEM);
            reportItem.hasZebraBackground = hasZebra;
            reportItem.status = item.status();
            fillColumns(item, reportItem);
            return reportItem;
        }

        /**
         * Highlight 1 and any unknown value return 0, which keeps the theme colour. Values 2 and 3
         * return fixed opaque colours.
         */
        private int getColor(int highlight) {
            switch (highlight) {
                case 1:
                    // keep the default text color
                    return 0;
                case 2:
                    return 0xFFFF6A00;
                case 3:
                    return 0xFFFF0000;
                default:
                    return 0;
            }
        }
    }

    private class OrderReportAdapter extends RecyclerView.Adapter<AbstractViewHolder> {

        private List<ReportItem> items;

        OrderReportAdapter() {
        }

        @NonNull
        @Override
        public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View holderView;

            // Payment and product rows share one layout but bind it through different holders;
            // unknown types fall back to the product holder.
            switch (viewType) {
                case HEADER_ITEM:
                    holderView = inflater.inflate(R.layout.view_search_order_header_item, parent, false);
                    return new HeaderItemViewHolder(holderView);

                case PAYMENT_ITEM:
                    holderView = inflater.inflate(R.layout.item_search_order_product, parent, false);
                    return new PaymentViewHolder(holderView);

                case PRODUCT_ITEM:
                    holderView = inflater.inflate(R.layout.item_search_order_product, parent, false);
                    return new OrderItemViewHolder(holderView);

                case TOTAL_ITEM:
                    holderView = inflater.inflate(R.layout.item_search_order_total, parent, false);
                    return new TotalItemViewHolder(holderView);

                default:
                    holderView = inflater.inflate(R.layout.item_search_order_product, parent, false);
                    return new OrderItemViewHolder(holderView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
            // The position is passed on because PaymentViewHolder uses it to alternate
            // backgrounds.
            ReportItem data = items.get(position);
            holder.setData(data, position);
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first setData, while items is still null.
            return items != null ? items.size() : 0;
        }


        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        /**
         * Each call uses a fresh builder and replaces the whole list. notifyDataSetChanged then
         * rebinds every visible row, with no diffing.
         */
        void setData(OrderSummaryItem summary, OrderData data) {
            ReportBuilder reportBuilder = new ReportBuilder();

            // add header
            reportBuilder.addHeader(summary, data);

            // The loop index sets the zebra parity, so rows that come from the same order item
            // look the same.
            for (int i = 0; i < data.items().size(); i++) {
                OrderItem orderItem = data.items().get(i);
                // set line number
                reportBuilder.setLineNumber(i);
                // let the builder visit the order item
                orderItem.accept(reportBuilder);
            }

            // add totals
            reportBuilder.addTotal(data);

            items = reportBuilder.build();
            notifyDataSetChanged();
        }
    }

    /**
     * Common base, so the adapter can bind any row type through setData.
     */
    private abstract static class AbstractViewHolder extends RecyclerView.ViewHolder {

        AbstractViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void setData(ReportItem data, int position);
    }

    private class HeaderItemViewHolder extends AbstractViewHolder {
        private final TextView number, title, timestamp, extraInfo;

        HeaderItemViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.report_number);
            title = itemView.findViewById(R.id.report_title);
            timestamp = itemView.findViewById(R.id.report_timestamp);
            extraInfo = itemView.findViewById(R.id.report_extra_info);
        }

        @Override
        public void setData(ReportItem data, int position) {
            number.setText(data.number);
            title.setText(data.title);
            timestamp.setText(data.timestamp);

            // The warning icon is created again on every bind; blank or null text hides the line.
            if (StringUtils.isNotBlank(data.extraHeader)) {
                VectorDrawableCompat drawable = VectorDrawableCompat.create(
                        getResources(), R.drawable.ic_warning_yellow_24dp, null);
                extraInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        drawable, null, null, null);
                extraInfo.setText(data.extraHeader);
                extraInfo.setVisibility(VISIBLE);
            } else {
                extraInfo.setVisibility(GONE);
            }
        }
    }

    /**
     * Holders are reused across rows, so hasStrike records whether the strike-through flag is
     * currently applied. Only changes in state touch the paint flags, which are set on one bind
     * and cleared on a later one.
     */
    private class OrderItemViewHolder extends AbstractViewHolder {

        private final TextView date, title, quantity, bruttoValue, nettoValue, vat, waiterName, status;
        private boolean hasStrike;

        OrderItemViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.order_item_date_time);
            title = itemView.findViewById(R.id.order_item_title);
            quantity = itemView.findViewById(R.id.order_item_quantity);
            bruttoValue = itemView.findViewById(R.id.order_item_gross);
            nettoValue = itemView.findViewById(R.id.order_item_netto);
            vat = itemView.findViewById(R.id.order_vat);
            waiterName = itemView.findViewById(R.id.order_waiter_name);
            status = itemView.findViewById(R.id.order_item_status);
        }

        @Override
        public void setData(ReportItem data, int position) {
            if (data.status == OrderStatus.DELETED || data.status == OrderStatus.MOVED) {
                if (!hasStrike) {
                    hasStrike = true;
                    date.setPaintFlags(date.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    quantity.setPaintFlags(quantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    nettoValue.setPaintFlags(nettoValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    bruttoValue.setPaintFlags(bruttoValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    waiterName.setPaintFlags(waiterName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // findViewById returns null when the layout has no such id, so the vat view is
                    // checked every time.
                    if (vat != null)
                        vat.setPaintFlags(vat.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else if (hasStrike) {
                hasStrike = false;
                date.setPaintFlags(date.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                quantity.setPaintFlags(quantity.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                nettoValue.setPaintFlags(nettoValue.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                bruttoValue.setPaintFlags(bruttoValue.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                waiterName.setPaintFlags(waiterName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if (vat != null)
                    vat.setPaintFlags(vat.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // Override the color when we have it.
            if (data.color != 0) {
                title.setTextColor(data.color);
                nettoValue.setTextColor(data.color);
                bruttoValue.setTextColor(data.color);
            } else {
                title.setTextColor(primaryTextColor);
                nettoValue.setTextColor(primaryTextColor);
                bruttoValue.setTextColor(primaryTextColor);
            }


            // The raw timestamp string is formatted at bind time by the ReportFormatter.
            date.setText(reportFormatter.formatItemDate(data.timestamp));
            title.setText(data.title);
            if (StringUtils.isNotEmpty(data.quantity))
                this.quantity.setText(String.valueOf(data.quantity));
            else
                this.quantity.setText(null);
            bruttoValue.setText(data.nettoPrice);
            nettoValue.setText(data.bruttoPrice);

            waiterName.setText(data.waiter);
            // Rows with a statusList send the ReportItem itself as the click payload through the
            // tag. Other rows clear the tag and the listener, so recycled views do not fire stale
            // clicks. INVISIBLE keeps the icon's space, so the columns stay aligned.
            if (data.statusList != null) {
                status.setVisibility(VISIBLE);
                status.setTag(data);

                status.setOnClickListener(view -> {
                    if (onActionClickListener != null) {
                        onActionClickListener.onActionClick(view.getId(), -1,
                                OnActionClickListener.SHORT_TAP, view.getTag());
                    }
                });
            } else {
                status.setVisibility(INVISIBLE);
                status.setTag(null);
                status.setOnClickListener( null );
            }

            if (vat != null) {
                vat.setText(data.vat);
            }


            // Deleted and moved rows get their own background, which takes precedence over the
            // zebra colours.
            if (data.status == OrderStatus.DELETED || data.status == OrderStatus.MOVED) {
                itemView.setBackgroundResource(R.color.search_screen_deleted_item_color);
            } else {
                if (data.hasZebraBackground) {
                    itemView.setBackgroundResource(R.color.search_screen_odd_item_color);
                } else {
                    itemView.setBackgroundResource(R.color.search_screen_even_item_color);
                }
            }
        }
    }

    /**
     * Binds the payment rows, including the blank marker and the early-payment header. Its amount
     * goes into the order_item_netto view of the shared product layout.
     */
    private class PaymentViewHolder extends AbstractViewHolder {

        private final TextView date, title, bruttoValue, waiterName;

        PaymentViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.order_item_date_time);
            title = itemView.findViewById(R.id.order_item_title);
            bruttoValue = itemView.findViewById(R.id.order_item_netto);
            waiterName = itemView.findViewById(R.id.order_waiter_name);
        }

        @Override
        public void setData(ReportItem data, int position) {
            date.setText(reportFormatter.formatItemDate(data.timestamp));
            title.setText(data.title);
            bruttoValue.setText(data.bruttoPrice);
            waiterName.setText(data.waiter);

            // Only rows that have the zebra flag and an even adapter position get the odd colour.
            // Example: a payment at position 6 gets the odd colour, while the early-payment
            // header, whose flag is false, always gets the even colour.
            if (data.hasZebraBackground && (position % 2) == 0) {
                itemView.setBackgroundResource(R.color.search_screen_odd_item_color);
            } else {
                itemView.setBackgroundResource(R.color.search_screen_even_item_color);
            }
        }
    }

    /**
     * Static because it reads no state from the enclosing view; it only shows the preformatted
     * amount.
     */
    private static class TotalItemViewHolder extends AbstractViewHolder {

        private final TextView totalValue;

        TotalItemViewHolder(View itemView) {
            super(itemView);
            totalValue = itemView.findViewById(R.id.total_item);
        }

        @Override
        public void setData(ReportItem data, int position) {
            totalValue.setText(data.bruttoPrice);
        }
    }

}
