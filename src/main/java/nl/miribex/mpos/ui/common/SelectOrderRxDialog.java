/*
 * Shows a modal order picker that pages through order summaries from AreaService and, on tablets,
 * previews the tapped order from OrderService beside the list. show() injects dependencies, builds
 * the dialog and returns a Maybe that emits one DialogResults when a button or tap picks an order,
 * or completes empty on cancel. Scrolling near the end loads further pages, guided by
 * nextPageOffset and isLoading. On tablets, viewMode is stored in Settings and sets both the
 * service query flags and how preview rows expand. Every service subscription goes into one
 * CompositeDisposable, which is cleared whenever the dialog closes.
 */
package nl.miribex.mpos.ui.common;

import static android.text.TextUtils.TruncateAt.END;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.OrderComponent;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemVisitor;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PromotionsOrderItem;
import com.zalteto.epos.services.utils.RxUtils;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import info.javaperformance.money.Money;

import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class SelectOrderRxDialog {
    /**
     * Holds the subscriptions from loadSummaryInfo and previewOrder, so both dismiss paths can
     * drop pending service callbacks with one clear().
     */
    private final CompositeDisposable composite = new CompositeDisposable();
    /**
     * Feeds the Maybe returned by show(). firstElement delivers only the first onNext, and an
     * onComplete with no onNext before it gives an empty Maybe.
     */
    private final PublishSubject<DialogResults> resultsSubject = PublishSubject.create();

    /**
     * The index in this array is the view mode. Mode 0 expands extra options and bottom lines in
     * the preview, 1 requests collapsed lines, and 2 requests collapsed and consolidated lines.
     * The same index picks the matching string in the stored view-mode values.
     */
    private static final int[] toolbarButtons = {R.id.show_extra_options_btn, R.id.show_regular_order_btn, R.id.show_consolidated_order_btn};
    /**
     * Offset sent with the next summary request. It starts at 0 and is replaced by
     * summaryData.nextPage() after each load. The scroll listener loads more only while it is
     * above zero, so a page reporting zero or less ends paging.
     */
    private int nextPageOffset = 0;
    /**
     * -1 means no mode has been applied yet. selectViewMode then skips un-tinting a previous
     * button, and on phones it stays -1.
     */
    private int viewMode = -1;

    private final Activity ownerActivity;
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    private final DialogOptions options;
    /**
     * True on tablets. It selects the combined list-and-preview layout, the toolbar mode buttons
     * and the action buttons, and makes a single tap preview rather than select.
     */
    private final boolean comboMode;
    /**
     * Locale number format fixed to exactly two decimals, so 12.5 is shown as "12.50", or "12,50"
     * in comma-decimal locales.
     */
    private final DecimalFormat formatter;

    private RecyclerView ordersList;
    private TextView ordersEmptyText;
    private RecyclerView previewList;
    private TextView previewEmptyText;
    private Button positiveBtn;
    private Button negativeBtn;

    /**
     * True while a summary page request is running, so scroll events don't start a second,
     * overlapping page load.
     */
    private boolean isLoading;
    /**
     * The most recently tapped order. The action buttons stay disabled until it is set, and
     * reopen, reprint and select read its id when building the result.
     */
    private OrderSummaryItem selectedOrder;

    /**
     * Filled in by injection at the start of show(), so both fields are null before that.
     */
    @Inject ServicesFactory servicesFactory;
    @Inject Settings settings;

    /**
     * Only prepares the builder and the formatter; no views exist and no injection happens until
     * show() runs.
     */
    public SelectOrderRxDialog(Activity activity, DialogOptions options) {
        this.ownerActivity = activity;
        this.options = options;
        this.builder = new AlertDialog.Builder(activity);
        this.comboMode = UiUtils.isTablet(activity);
        this.formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        this.formatter.setMinimumFractionDigits(2);
        this.formatter.setMaximumFractionDigits(2);
        this.formatter.setParseBigDecimal(true);
    }

    /**
     * Injection comes first because the load and preview calls use servicesFactory and settings.
     * An owner activity without HasObjectGraph throws IllegalStateException before any view is
     * built.
     */
    public Maybe<DialogResults> show() {
        if (ownerActivity instanceof HasObjectGraph) {
            ((HasObjectGraph)ownerActivity).getObjectGraph().inject(this);
        } else {
            throw new IllegalStateException("Owner activity doesn't provides the required dependencies");
        }

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // Tablets get the layout with a preview pane and a mode toolbar; phones get the plain list
        // layout.
        View root = inflater.inflate(comboMode ? R.layout.dialog_reopen_reprint : R.layout.dialog_select_order, null);
        ((TextView)root.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_select_order_title);
        ordersList = (RecyclerView)root.findViewById(R.id.orders_list);
        ordersList.setLayoutManager(new LinearLayoutManager(builder.getContext(), LinearLayoutManager.VERTICAL, false));
        ordersList.addItemDecoration(new DividerItemDecoration(builder.getContext(), DividerItemDecoration.VERTICAL));
        ordersList.setAdapter(new OrdersListAdapter());
        ordersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast holds because the list's layout manager is set to a LinearLayoutManager
                // just above.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                // Loads the next page once the last row is visible. For example, 10 visible rows
                // starting at position 40 of 50 give 10 + 40 >= 50, which triggers a load.
                // pastVisibleItems is -1 when no row is laid out, and the last check excludes that
                // case.
                if (!isLoading && nextPageOffset > 0 && (visibleItemCount + pastVisibleItems) >= totalItemCount && pastVisibleItems >= 0) {
                    loadSummaryInfo();
                }
            }
        });
        ordersEmptyText = (TextView)root.findViewById(R.id.empty_list);

        if (comboMode) {
            // Each mode button shares one handler, which maps the clicked view's id back to its
            // index in toolbarButtons.
            for(int toolbarButton : toolbarButtons) {
                ImageButton imgBtn = (ImageButton)root.findViewById(toolbarButton);
                imgBtn.setOnClickListener(this::handleViewModeButtonClick);
            }
            previewList = (RecyclerView)root.findViewById(R.id.order_details);
            previewList.setLayoutManager(new LinearLayoutManager(ownerActivity, LinearLayoutManager.VERTICAL, false));
            previewEmptyText = (TextView)root.findViewById(R.id.empty_details);
            // The select button is used unless withReopenButton or withReprintButton(true) cleared
            // showSelectButton. With both reopen and reprint, reopen goes on the negative button
            // and reprint on the positive one. Phones get no buttons, so a tap selects directly.
            if (options.showSelectButton)
                builder.setPositiveButton(R.string.dialog_select_order_select_button, (d, i) -> selectOrder(false));
            else if (options.showReopenButton && options.showReprintButton) {
                builder.setNegativeButton(R.string.start_menu_reopen_order_title, (d, i) -> reopenOrder());
                builder.setPositiveButton(R.string.start_menu_reprint_order_title, (d, i) -> reprintOrder());
            } else if (options.showReopenButton)
                builder.setPositiveButton(R.string.start_menu_reopen_order_title, (d, i) -> reopenOrder());
            else if (options.showReprintButton)
                builder.setPositiveButton(R.string.start_menu_reprint_order_title, (d, i) -> reprintOrder());
        }

        builder.setView(root);
        dialog = builder.create();

        // Back or an outside touch completes the result Maybe without a value.
        dialog.setOnCancelListener(d -> dismissDialog());
        // The dialog's buttons and toolbar views can only be found once it is shown. So this is
        // where the buttons are fetched and disabled until an order is tapped, the saved view mode
        // is tinted and the first page is requested.
        dialog.setOnShowListener(d -> {
            positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            enableActionButtons(false);
            selectViewMode(readViewModeSettings());
            loadSummaryInfo();
        });
        dialog.show();

        Resources resources = ownerActivity.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // getFraction with base 1 returns the raw fraction. A value of 80% on a 1920-pixel-wide
        // screen gives 1920 * 0.8 = 1536 pixels.
        int width = (int)(dm.widthPixels * resources.getFraction(R.fraction.order_dialog_width,1, 1));
        int height = (int)(dm.heightPixels * resources.getFraction(R.fraction.order_dialog_height,1, 1));
        // The size is applied only when the dialog has a window; otherwise the default size stays.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(width, height);

        // A PublishSubject does not replay, but the result is emitted only after a later user
        // action. A caller subscribing right after show() returns therefore receives it.
        return resultsSubject.firstElement();
    }

    /**
     * Clears subscriptions before dismissing, so no pending load callback updates the views of a
     * closed dialog. Completing without a value makes the Maybe empty.
     */
    private void dismissDialog() {
        composite.clear();
        dialog.dismiss();
        resultsSubject.onComplete();
    }

    /**
     * Same teardown as dismissDialog, but emits the result before completing so firstElement
     * delivers it.
     */
    private void dismissDialogWithResult(DialogResults results) {
        composite.clear();
        dialog.dismiss();
        resultsSubject.onNext(results);
        resultsSubject.onComplete();
    }

    /**
     * The null checks let this run before the show listener assigns the buttons.
     */
    private void enableActionButtons(boolean enable) {
        if (positiveBtn != null)
            positiveBtn.setEnabled(enable);
        if (negativeBtn != null)
            negativeBtn.setEnabled(enable);
    }

    /**
     * A null amount gives an empty string. Otherwise the value goes through double, so 7.5 prints
     * as "7.50".
     */
    private String formatMoney(Money amount) {
        return amount != null ? formatter.format(amount.toDouble()) : "";
    }

    /**
     * Every click first records the order and enables the buttons, so a later button press acts on
     * the most recently tapped order.
     */
    private void handleOrderItemClick(int clickType, OrderSummaryItem item) {
        selectedOrder = item;
        enableActionButtons(true);
        switch (clickType) {
            case 1:     // Tap: preview on tablets, select otherwise
                if (comboMode)
                    previewOrder(item.id());
                else
                    selectOrder(false);
                break;
            case 2:     // Long tap: select
                selectOrder(true);
                break;
        }
    }

    /**
     * A click on the already active mode does nothing. Otherwise the handler tints the new button,
     * saves the choice and re-queries the selected order's preview with the new flags.
     */
    private void handleViewModeButtonClick(View button) {
        for(int i = 0; i < toolbarButtons.length; i++)
            if (toolbarButtons[i] == button.getId()) {
                if (viewMode != i) {
                    selectViewMode(i);
                    writeViewModeSettings();
                    if (selectedOrder != null)
                        previewOrder(selectedOrder.id());
                }
                break;
            }
    }

    /**
     * Loads one page starting at nextPageOffset. The source is the area's open orders (normal
     * mode), the area's orders in reprint mode when closed orders are shown with an area, or the
     * closed-orders list when no area is set. On error only isLoading is reset, so a later scroll
     * can retry.
     */
    private void loadSummaryInfo() {
        isLoading = true;
        // Maybe.just(1).flatMap picks the service call when the chain is subscribed, so the
        // options and offset are read at that point and the call runs through the shared Maybe
        // schedulers.
        MaybeConsumers.subscribeAutoDispose(Maybe.just(1)
                .flatMap(i -> {
                    // Without closed-orders mode an area is required, since its id is read here
                    // unconditionally.
                    if (!options.closedOrdersMode)
                        return servicesFactory.obtain(AreaService.class).map(service -> service.getAreaExtraInfo(options.area.id(), AreaService.AREA_MODE_NORMAL, nextPageOffset));
                    else if (options.area != null)
                        return servicesFactory.obtain(AreaService.class).map(service -> service.getAreaExtraInfo(options.area.id(), AreaService.AREA_MODE_REPRINT, nextPageOffset));
                    else
                        return servicesFactory.obtain(AreaService.class).map(service -> service.getClosedOrdersList(options.closedOrdersAbleToReopen, nextPageOffset));
                })
                .compose(RxUtils.applyMaybeSchedulers()),
            composite,
            summaryData -> {
                ((OrdersListAdapter) ordersList.getAdapter()).setData(summaryData);
                ordersEmptyText.setVisibility(summaryData.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                // The next request resumes from the offset this page reports; zero or less ends
                // scroll-triggered loading.
                nextPageOffset = summaryData.nextPage();
                isLoading = false;
            },
            throwable -> isLoading = false
        );
    }
    
    /**
     * The view mode sets the query flags: mode 0 asks for full lines, 1 for collapsed lines, and 2
     * for collapsed and consolidated lines. Closed orders come from fetchOrderById and open ones
     * from getOpenOrderById.
     */
    private void previewOrder(UUID orderId) {
        boolean collapse = viewMode == 1 || viewMode == 2;
        boolean consolidated = viewMode == 2;
        MaybeConsumers.subscribeAutoDispose(Maybe.just(1)
                .flatMap(i -> {
                    if (options.closedOrdersMode)
                        return servicesFactory.obtain(OrderService.class).map(service -> service.fetchOrderById(orderId, collapse, consolidated, true));
                    else
                        return servicesFactory.obtain(OrderService.class).map(service -> service.getOpenOrderById(orderId, collapse, consolidated));
                })
                .compose(RxUtils.applyMaybeSchedulers()),
            composite,
            orderData -> {
                final OrderPreviewAdapter adapter;
                // The preview adapter is created on the first preview and reused afterwards, so
                // later previews only replace its rows.
                if (previewList.getAdapter() == null) {
                    adapter = new OrderPreviewAdapter();
                    previewList.setAdapter(adapter);
                } else {
                    adapter = (OrderPreviewAdapter)previewList.getAdapter();
                }
                adapter.setData(orderData);
                previewEmptyText.setVisibility(View.INVISIBLE);
            }
        );
    }

    /**
     * Converts the stored setting string to its index in the values array, whose order matches
     * toolbarButtons. An unset or unknown value falls back to mode 1.
     */
    private int readViewModeSettings() {
        String[] viewModes = ownerActivity.getResources().getStringArray(R.array.select_order_view_mode_values);
        String curViewMode = settings.getString(Settings.Meta.SELECT_ORDER_VIEW_MODE);
        for(int idx = 0; idx < viewModes.length; idx++)
            if (StringUtils.equals(curViewMode, viewModes[idx]))
                return idx;
        return 1;
    }

    /**
     * These three builders read selectedOrder's id. They run only from buttons or taps, which come
     * after handleOrderItemClick has set it.
     */
    private void reopenOrder() {
        dismissDialogWithResult(new DialogResults(DialogResults.Action.REOPEN_ORDER, selectedOrder, false));
    }

    private void reprintOrder() {
        dismissDialogWithResult(new DialogResults(DialogResults.Action.REPRINT_ORDER, selectedOrder, false));
    }

    /**
     * longTap is true only when a long press triggered the select, so the caller can tell the two
     * gestures apart.
     */
    private void selectOrder(boolean longTap) {
        dismissDialogWithResult(new DialogResults(DialogResults.Action.SELECT_ORDER, selectedOrder, longTap));
    }

    /**
     * Moves the tint from the old mode's button to the new one. viewMode changes only when the new
     * button is found, so it always matches the tinted button. On phones this does nothing.
     */
    private void selectViewMode(int mode) {
        if (comboMode && viewMode != mode) {
            if (viewMode != -1) {
                ImageButton curMode = (ImageButton) dialog.findViewById(toolbarButtons[viewMode]);
                if (curMode != null)
                    curMode.setColorFilter(null);
            }
            ImageButton newMode = (ImageButton) dialog.findViewById(toolbarButtons[mode]);
            if (newMode != null) {
                // SRC_IN repaints the icon's visible pixels in the given color.
                newMode.setColorFilter(ContextCompat.getColor(ownerActivity, R.color.zalteto), PorterDuff.Mode.SRC_IN);
                viewMode = mode;
            }
        }
    }

    /**
     * Stores the string at viewMode's index, so readViewModeSettings later maps it back to the
     * same index.
     */
    private void writeViewModeSettings() {
        String[] viewModes = ownerActivity.getResources().getStringArray(R.array.select_order_view_mode_values);
        settings.setString(Settings.Meta.SELECT_ORDER_VIEW_MODE, viewModes[viewMode]);
    }

    /**
     * Fluent option set. By default the dialog lists an area's open orders and offers only a
     * select button.
     */
    public static class DialogOptions {
        private boolean closedOrdersMode;
        private boolean closedOrdersAbleToReopen;
        private boolean showSelectButton = true;
        private boolean showReopenButton;
        private boolean showReprintButton;
        private AreaItem area;

        /**
         * Switches the list to closed orders. The flag is passed to getClosedOrdersList when no
         * area is set, and no setter turns closed-orders mode back off.
         */
        public DialogOptions closedOrdersMode(boolean abelToBeReopened) {
            this.closedOrdersMode = true;
            this.closedOrdersAbleToReopen = abelToBeReopened;
            return this;
        }
        public DialogOptions setArea(AreaItem area) {
            this.area = area;
            return this;
        }
        /**
         * Reopen and reprint each replace the select button. Setting both shows reopen on the
         * negative button and reprint on the positive one.
         */
        public DialogOptions withReopenButton() {
            this.showReopenButton = true;
            this.showSelectButton = false;
            return this;
        }
        /**
         * false leaves the options unchanged; it does not undo an earlier true.
         */
        public DialogOptions withReprintButton(boolean value) {
            if (value) {
                this.showReprintButton = true;
                this.showSelectButton = false;
            }
            return this;
        }
    }

    /**
     * Holds the accumulated summary pages and at most one highlighted row.
     */
    private class OrdersListAdapter extends RecyclerView.Adapter<SelectOrderItemViewHolder> {
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;
        private OrderSummaryData data;

        @Override
        public SelectOrderItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_select_order, parent, false);
            return new SelectOrderItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SelectOrderItemViewHolder holder, int position) {
            OrderSummaryItem item = data.item(position);
            holder.setData(item);
            holder.setSelected(position == selectedPosition);
            // Listeners are reset on each bind with that bind's position. clickType 1 is a tap and
            // 2 a long press, matching the cases in handleOrderItemClick.
            holder.itemView.setOnClickListener(v -> itemClickHandler(1, position));
            holder.itemView.setOnLongClickListener(v -> {
                itemClickHandler(2, position);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return data != null ? data.size() : 0;
        }

        /**
         * A page with previousPage() >= 0 is appended to the existing data through a rebuilt copy;
         * otherwise, or with no data yet, it replaces the data. Two pages of 20 give 40 rows.
         */
        void setData(OrderSummaryData data) {
            if (data.previousPage() >= 0 && this.data != null) {
                this.data = this.data.newBuilder().append(data.items()).build();
            } else
                this.data = data;
            notifyDataSetChanged();
        }

        /**
         * Redraws the old and new highlighted rows, so only one appears selected, before passing
         * the click to the dialog.
         */
        private void itemClickHandler(int clickType, int position) {
            int oldPos = selectedPosition;
            selectedPosition = position;
            if (oldPos >= 0)
                notifyItemChanged(oldPos);
            if (position >= 0) {
                this.notifyItemChanged(position);
                OrderSummaryItem item = data.item(position);
                if (item != null)
                    SelectOrderRxDialog.this.handleOrderItemClick(clickType, item);
            }
        }
    }

    /**
     * Flattens one order into preview rows, adding total rows computed from the order's money
     * values.
     */
    private class OrderPreviewAdapter extends RecyclerView.Adapter<OrderPreviewVH> {
        private List<OrderItem> orderItems;

        @Override
        public OrderPreviewVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_order_preview, parent, false);
            return new OrderPreviewVH(view, parent.getWidth()- (parent.getPaddingLeft() + parent.getPaddingRight()));
        }

        @Override
        public void onBindViewHolder(OrderPreviewVH holder, int position) {
            holder.setData(orderItems.get(position));
        }

        @Override
        public int getItemCount() {
            return orderItems != null ? orderItems.size() : 0;
        }

        /**
         * Rebuilds the row list as non-payment items in order, then a total row, then the
         * payments, then an early-payments total if any payments exist. For example, items A, P1,
         * B with payment P1 become A, B, total, P1, payments total.
         */
        public void setData(OrderData data) {
            int n = data.items().size();
            if (orderItems == null)
                orderItems = new ArrayList<>(n + 2);
            else
                orderItems.clear();

            List<OrderItem> earlyPayments = new ArrayList<>();
            for(OrderItem item : data.items())
                if (!item.type().equals(OrderType.PAYMENT))
                    orderItems.add(item);
                else
                    earlyPayments.add(item);

            // The added total row carries only column4, which OrderPreviewVH shows in the brutto
            // column.
            orderItems.add(new OrderItem.Builder().type(OrderType.TOTAL).column4(formatMoney(data.total())).build());
            orderItems.addAll(earlyPayments);

            if (earlyPayments.isEmpty())
                notifyDataSetChanged();
            else {
                orderItems.add(new OrderItem.Builder().type(OrderType.TOTAL).column4(formatMoney(data.totalAmountEarlyPayments())).build());
                notifyDataSetChanged();
            }
        }
    }
    /**
     * One preview row. Total, payment, tender and discount rows are laid out directly in setData.
     * Other item types go through the visitor methods, which handle plain, French and promotion
     * items.
     */
    private class OrderPreviewVH extends RecyclerView.ViewHolder implements OrderItemVisitor<Void> {
        private final TextView title;
        private final TextView quantity;
        private final TextView netto;
        private final TextView brutto;

        /**
         * The paint copies the title's text size, so ellipsize measures text at the width the
         * title will draw it.
         */
        private TextPaint textPaint;
        private int titleWidth;

        OrderPreviewVH(View itemView, int parentWidth) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.order_item_title);
            quantity = (TextView)itemView.findViewById(R.id.order_item_quantity);
            netto = (TextView)itemView.findViewById(R.id.order_item_netto);
            brutto = (TextView)itemView.findViewById(R.id.order_item_brutto);

            textPaint = new TextPaint();
            textPaint.setTextSize(title.getTextSize());
            // Titles are cut to 45% of the list's inner width. For example, an 800-pixel list with
            // 16 pixels of padding on each side gives 768 * 0.45, truncated to 345.
            titleWidth = (int)(parentWidth * 0.45);
        }

        /**
         * Every branch sets all four columns and the background, because holders are recycled.
         * Skipping one would leave text, a border or a strike-through from an earlier row.
         */
        public void setData(OrderItem item) {
            switch (item.type()) {
                case TOTAL:
                    title.setText(null);
                    quantity.setText(null);
                    netto.setText(null);
                    brutto.setText(item.column4());
                    drawTotalBackground();
                    break;
                case PAYMENT:
                case TENDER:
                    title.setText(item.column1());
                    quantity.setText(null);
                    netto.setText(null);
                    brutto.setText(item.column4());
                    clearBackground();
                    break;
                case DISCOUNT:
                    title.setText(item.column1());
                    quantity.setText(null);
                    netto.setText(null);
                    brutto.setText(item.column4());
                    drawZebraBackground();
                    break;
                default:
                    // Other types dispatch through accept to one of the three visitor methods
                    // below.
                    item.accept(this);
                    break;
            }
        }

        @Override
        public Void acceptOrderItem(OrderItem item) {
            // In mode 0 the four columns are built in step, one line per extra option and per
            // bottom line, so the rows line up across columns. Other modes show only the item's
            // own line.
            if (viewMode == 0) {
                StringBuilder sbTitle = new StringBuilder(256);
                StringBuilder sbQuantity = new StringBuilder(64);
                StringBuilder sbNetto = new StringBuilder(64);
                StringBuilder sbBrutto = new StringBuilder(64);

                // ellipsize shortens text wider than titleWidth and ends it with an ellipsis.
                sbTitle.append(TextUtils.ellipsize(item.column1(), textPaint, titleWidth, END));
                sbQuantity.append(item.column2());
                sbNetto.append(item.column3());
                sbBrutto.append(item.column4());

                if (item.extraOptions() != null) {
                    for (ExtraOptionsItem extraItem : item.extraOptions()) {
                        sbTitle.append("\n  ");
                        sbTitle.append(TextUtils.ellipsize(extraItem.column1(), textPaint, titleWidth, END));
                        sbQuantity.append("\n");
                        sbQuantity.append(extraItem.column2());
                        sbNetto.append("\n");
                        sbNetto.append(extraItem.column3());
                        sbBrutto.append("\n");
                        sbBrutto.append(extraItem.column4());
                    }
                }

                if (item.bottomLines() != null) {
                    for(OrderComponent component : item.bottomLines()) {
                        sbTitle.append("\n  ");
                        sbTitle.append(TextUtils.ellipsize(component.column1(), textPaint, titleWidth, END));
                        sbQuantity.append("\n");
                        sbQuantity.append(component.column2());
                        sbNetto.append("\n");
                        sbNetto.append(component.column3());
                        sbBrutto.append("\n");
                        sbBrutto.append(component.column4());
                    }
                }

                title.setText(sbTitle.toString());
                quantity.setText(sbQuantity.toString());
                netto.setText(sbNetto.toString());
                brutto.setText(sbBrutto.toString());
            } else {
                title.setText(TextUtils.ellipsize(item.column1(), textPaint, titleWidth, END));
                quantity.setText(item.column2());
                netto.setText(item.column3());
                brutto.setText(item.column4());
            }

            OrderStatus status = item.status();
            // Deleted or moved items get the deleted color and strike-through; all others get
            // zebra striping.
            if (status == OrderStatus.DELETED || status == OrderStatus.MOVED)
                drawDeletedBackground();
            else
                drawZebraBackground();

            return null;
        }

        @Override
        public Void acceptFrenchItem(FrenchOrderItem item) {
            // Same layout as plain items, but each menu item and its extra options are nested
            // under the main line before the bottom lines. menuItems and each menu item's
            // extraOptions are iterated without null checks, so they must be non-null.
            if (viewMode == 0) {
                StringBuilder sbTitle = new StringBuilder(256);
                StringBuilder sbQuantity = new StringBuilder(64);
                StringBuilder sbNetto = new StringBuilder(64);
                StringBuilder sbBrutto = new StringBuilder(64);

                sbTitle.append(TextUtils.ellipsize(item.column1(), textPaint, titleWidth, END));
                sbQuantity.append(item.column2());
                sbNetto.append(item.column3());
                sbBrutto.append(item.column4());

                for(FrenchMenuItem menuItem : item.menuItems()) {
                    sbTitle.append("\n ");
                    sbTitle.append(TextUtils.ellipsize(menuItem.column1(), textPaint, titleWidth, END));
                    sbQuantity.append("\n");
                    sbQuantity.append(menuItem.column2());
                    sbNetto.append("\n");
                    sbNetto.append(menuItem.column3());
                    sbBrutto.append("\n ");
                    sbBrutto.append(menuItem.column4());

                    for(ExtraOptionsItem opt : menuItem.extraOptions()) {
                        sbTitle.append("\n   ");
                        sbTitle.append(TextUtils.ellipsize(opt.column1(), textPaint, titleWidth, END));
                        sbQuantity.append("\n");
                        sbQuantity.append(opt.column2());
                        sbNetto.append("\n");
                        sbNetto.append(opt.column3());
                        sbBrutto.append("\n");
                        sbBrutto.append(opt.column4());
                    }
                }

                if (item.bottomLines() != null) {
                    for(OrderComponent component : item.bottomLines()) {
                        sbTitle.append("\n  ");
                        sbTitle.append(TextUtils.ellipsize(component.column1(), textPaint, titleWidth, END));
                        sbQuantity.append("\n");
                        sbQuantity.append(component.column2());
                        sbNetto.append("\n");
                        sbNetto.append(component.column3());
                        sbBrutto.append("\n");
                        sbBrutto.append(component.column4());
                    }
                }

                title.setText(sbTitle.toString());
                quantity.setText(sbQuantity.toString());
                netto.setText(sbNetto.toString());
                brutto.setText(sbBrutto.toString());
            } else {
                title.setText(TextUtils.ellipsize(item.column1(), textPaint, titleWidth, END));
                quantity.setText(item.column2());
                netto.setText(item.column3());
                brutto.setText(item.column4());
            }

            OrderStatus status = item.status();
            if (status == OrderStatus.DELETED || status == OrderStatus.MOVED)
                drawDeletedBackground();
            else
                drawZebraBackground();

            return null;
        }

        @Override
        public Void acceptPromotionItem(PromotionsOrderItem item) {
            // Each promotion adds its own line, then its bottom lines, then its extra options, and
            // the item's own bottom lines come last. promotions() is iterated without a null
            // check, so it must be non-null.
            if (viewMode == 0) {
                StringBuilder sbTitle = new StringBuilder(256);
                StringBuilder sbQuantity = new StringBuilder(64);
                StringBuilder sbNetto = new StringBuilder(64);
                StringBuilder sbBrutto = new StringBuilder(64);

                sbTitle.append(TextUtils.ellipsize(item.column1(), textPaint, titleWidth, END));
                sbQuantity.append(item.column2());
                sbNetto.append(item.column3());
                sbBrutto.append(item.column4());

                for(OrderItem promoItem : item.promotions()) {
                    sbTitle.append("\n ");
                    sbTitle.append(TextUtils.ellipsize(promoItem.column1(), textPaint, titleWidth, END));
                    sbQuantity.append("\n");
                    sbQuantity.append(promoItem.column2());
                    sbNetto.append("\n");
                    sbNetto.append(promoItem.column3());
                    sbBrutto.append("\n");
                    sbBrutto.append(promoItem.column4());

                    if (promoItem.bottomLines() != null) {
                        for (OrderComponent component : promoItem.bottomLines()) {
                            sbTitle.append("\n ");
                            sbTitle.append(TextUtils.ellipsize(component.column1(), textPaint, titleWidth, END));
                            sbQuantity.append("\n");
                            sbQuantity.append(component.column2());
                            sbNetto.append("\n");
                            sbNetto.append(component.column3());
                            sbBrutto.append("\n");
                            sbBrutto.append(component.column4());
                        }
                    }
                    if (promoItem.extraOptions() != null) {
                        for (ExtraOptionsItem extraItem : promoItem.extraOptions()) {
                            sbTitle.append("\n   ");
                            sbTitle.append(TextUtils.ellipsize(extraItem.column1(), textPaint, titleWidth, END));
                            sbQuantity.append("\n");
                            sbQuantity.append(extraItem.column2());
                            sbNetto.append("\n");
                            sbNetto.append(extraItem.column3());
                            sbBrutto.append("\n");
                            sbBrutto.append(extraItem.column4());
                        }
                    }
                }

                if (item.bottomLines() != null) {
                    for(OrderComponent component : item.bottomLines()) {
                        sbTitle.append("\n ");
                        sbTitle.append(TextUtils.ellipsize(component.column1(), textPaint, titleWidth, END));
                        sbQuantity.append("\n");
                        sbQuantity.append(component.column2());
                        sbNetto.append("\n");
                        sbNetto.append(component.column3());
                        sbBrutto.append("\n");
                        sbBrutto.append(component.column4());
                    }
                }

                title.setText(sbTitle.toString());
                quantity.setText(sbQuantity.toString());
                netto.setText(sbNetto.toString());
                brutto.setText(sbBrutto.toString());
            } else {
                title.setText(TextUtils.ellipsize(item.column1(), textPaint, titleWidth, END));
                quantity.setText(item.column2());
                netto.setText(item.column3());
                brutto.setText(item.column4());
            }

            OrderStatus status = item.status();
            if (status == OrderStatus.DELETED || status == OrderStatus.MOVED)
                drawDeletedBackground();
            else
                drawZebraBackground();

            return null;
        }

        /**
         * Stripes by adapter position and also clears any total border or strike-through left on a
         * recycled holder.
         */
        private void drawZebraBackground() {
            boolean even = (getAdapterPosition() % 2) == 0;
            if (even)
                itemView.setBackgroundResource(R.color.search_screen_odd_item_color);   // Note that odd and even colors are reversed here
            else
                itemView.setBackground(null);

            brutto.setBackground(null);
            setItemStrikeThrough(false);
        }

        /**
         * Marks the whole row and strikes through all four columns.
         */
        private void drawDeletedBackground() {
            itemView.setBackgroundResource(R.color.search_screen_deleted_item_color);
            brutto.setBackground(null);
            setItemStrikeThrough(true);
        }

        /**
         * Total rows draw the divider only behind the brutto column, where the amount appears.
         */
        private void drawTotalBackground() {
            itemView.setBackground(null);
            brutto.setBackgroundResource(R.drawable.total_divider_black);
            setItemStrikeThrough(false);
        }

        private void clearBackground() {
            itemView.setBackground(null);
            brutto.setBackground(null);
            setItemStrikeThrough(false);
        }

        /**
         * Sets or clears only the strike-through bit and keeps the other paint flags. For example,
         * flags 0x01 become 0x11 when striking and return to 0x01 when clearing.
         */
        private void setItemStrikeThrough(boolean strike) {
            if (strike) {
                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                quantity.setPaintFlags(quantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                netto.setPaintFlags(netto.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                brutto.setPaintFlags(brutto.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                title.setPaintFlags(title.getPaintFlags() &~Paint.STRIKE_THRU_TEXT_FLAG);
                quantity.setPaintFlags(quantity.getPaintFlags() &~Paint.STRIKE_THRU_TEXT_FLAG);
                netto.setPaintFlags(netto.getPaintFlags() &~Paint.STRIKE_THRU_TEXT_FLAG);
                brutto.setPaintFlags(brutto.getPaintFlags() &~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Only the order's id is kept, not the summary item. longTap is true only for a SELECT_ORDER
     * from a long press.
     */
    public static class DialogResults {
        public final Action action;
        public final UUID selectedOrderId;
        public final boolean longTap;

        DialogResults(Action action, OrderSummaryItem selectedOrder, boolean longTap) {
            this.action = action;
            // selectedOrder must be non-null, because its id is read here.
            this.selectedOrderId = selectedOrder.id();
            this.longTap = longTap;
        }

        public enum Action { SELECT_ORDER, REOPEN_ORDER, REPRINT_ORDER }
    }
}
