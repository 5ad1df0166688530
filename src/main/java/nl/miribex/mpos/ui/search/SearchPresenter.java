/*
 * Drives an order search screen, turning the view's event stream into search criteria, paged order
 * searches and order actions. handleUiEvents, started on resume, shares the view's events among
 * four chains: one for direct view reactions, one that maps events to criteria and runs a
 * debounced search, one for the next page, and one that loads a single order's report. The fields
 * searchCriteria, offset, isLoading and searchResultsData are shared state, written as requests
 * start and results arrive. onPause clears every subscription, so onCreate must set searchCriteria
 * before onResume subscribes again.
 */
package nl.miribex.mpos.ui.search;

import android.os.Bundle;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.SearchCriteria;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class SearchPresenter extends WorkspacePresenter {

    /**
     * Selects the date or the time part in the two date-time update helpers. It chooses which view
     * button is refreshed and, for end times, whether seconds are set to 59.
     */
    protected static final int DATE = 1;
    protected static final int TIME = 2;

    protected static final String TAG_SEARCH_CRITERIA = "SearchCriteria";
    /**
     * StringUtils.defaultString turns a null symbol into an empty string, so formatTotal never
     * prints "null".
     */
    private final String currencySymbol;

    /**
     * Holds the subscriptions made in handleUiEvents and openReturnOrder, so onPause can drop them
     * together.
     */
    protected final CompositeDisposable disposable = new CompositeDisposable();
    protected final ServicesFactory servicesFactory;

    /**
     * The base for every update helper, which copies it through newBuilder. rxFindOrders assigns
     * it, and onSaveState stores it.
     */
    protected SearchCriteria searchCriteria;
    /**
     * Holds the results gathered across all loaded pages; handleSearchResults replaces or appends
     * to it.
     */
    protected OrderSummaryData searchResultsData;
    /**
     * Holds the next page value from the last result. A scroll-end event requests more only while
     * this is above zero.
     */
    protected int offset;
    /**
     * Set when a search request is built. It is cleared on a result or an error, so a scroll-end
     * event cannot start a second page load while one is pending.
     */
    protected boolean isLoading;

    /**
     * Both come from the launch arguments and decide where the "GoBack" action leads; both stay
     * null otherwise.
     */
    private UUID returnArea;
    private UUID returnOrder;

    public SearchPresenter(
            SearchView view,
            NavigationController nc,
            ActionFactory af,
            ServicesFactory sf,
            Bus bus,
            Workspace workspace) {
        super(view, nc, af, sf, bus, workspace);

        servicesFactory = sf;
        currencySymbol = StringUtils.defaultString(getWorkspace().session().currency().getSymbol());
    }

    @Override
    public void onCreate(Bundle state, Bundle args) {
        super.onCreate(state, args);

        // A saved state wins over the arguments, and the arguments win over the defaults. Rotation
        // therefore keeps the user's edited filters and does not reset them to the launch filters.
        if (state != null) {
            // restore search query from bundle
            searchCriteria = (SearchCriteria) state.getSerializable(TAG_SEARCH_CRITERIA);

        } else if (args != null && args.containsKey("SearchFilters")) {
            // pick search filters from arguments
            AreaItem tableId = (AreaItem) args.getSerializable("ShowOrdersTable");

            searchCriteria = new SearchCriteria.Builder()
                    .showOpenOrders(args.getBoolean("ShowClosedOrders"))
                    .showClosedOrders(args.getBoolean("ShowOpenOrders"))
                    .startingDateTime(args.getLong("ShowOrdersFrom"))
                    .endingDateTime(args.getLong("ShowOrdersTo"))
                    .tableId(tableId != null ? tableId.id() : null)
                    .build();

            // An absent key gives null, which sends "GoBack" down its other branches.
            returnArea = (UUID) args.getSerializable("returnArea");
            if (args.containsKey("returnOrder")) {
                returnOrder = (UUID) args.getSerializable("returnOrder");
            }

        } else {
            // set default search criteria
            searchCriteria = defaultSearchCriteria();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        handleUiEvents();
    }

    protected void handleUiEvents() {
        // share() lets the four chains below use one upstream subscription to the view's events
        // instead of subscribing four times.
        Observable<Event> sharedUIEvents = getView().getEvents().share();

        disposable.addAll(
                sharedUIEvents.subscribe(event -> {
                    switch (event.id) {
                        case R.id.start_time_button:
                            getView().showTimePicker(R.id.action_pick_start_time, searchCriteria.startingDateTime);
                            break;
                        case R.id.start_date_button:
                            getView().showDatePicker(R.id.action_pick_start_date, searchCriteria.startingDateTime);
                            break;
                        case R.id.end_time_button:
                            getView().showTimePicker(R.id.action_pick_end_time, searchCriteria.endingDateTime);
                            break;
                        case R.id.end_date_button:
                            getView().showDatePicker(R.id.action_pick_end_date, searchCriteria.endingDateTime);
                            break;
                        case R.id.order_total_rangebar:
                            if (event.data instanceof SearchCriteriaLayout.OrderTotalRange) {
                                final SearchCriteriaLayout.OrderTotalRange range = (SearchCriteriaLayout.OrderTotalRange) event.data;
                                getView().setFilterOrderTotalText(formatTotal(range.min, range.max));
                            }
                            break;

                        case R.id.search_results_info:
                            // The event carries the panel's current state, so the panel is set to
                            // its opposite.
                            final boolean expanded = (Boolean) event.data;
                            getView().expandResultsPanel(!expanded);
                            break;
                        case R.id.action_show_order_report:
                            if (event.data instanceof Integer) {
                                getView().showOrderReport((Integer) event.data);
                            }
                            break;
                        case R.id.report_close:
                            getView().hideOrderReport();
                            break;

                        case R.id.action_open_order:
                            if (event.data instanceof SearchReportView.SearchReportData) {
                                SearchReportView.SearchReportData searchReportData = (SearchReportView.SearchReportData) event.data;

                                if (searchReportData.summaryData.attribute(OrderSummaryItem.Attributes.DELETED_AREA)) {
                                    AreaItem area = new AreaItem.Builder()
                                            .id(searchReportData.summaryData.facilityId())
                                            .title(searchReportData.summaryData.areaName())
                                            .parentId(mWorkspace.session().rootAreaId())
                                            .build();
                                    moveSearchScreenOrder(area, searchReportData.orderData.id(), null, null);
                                } else if (searchReportData.orderData.isClosed()) {
                                    reopenClosedOrder(searchReportData.orderData.id(), true, null, "");
                                } else {
                                    openSearchScreenOrder(mWorkspace.session().rootAreaId(), searchReportData.orderData.areaId(), searchReportData.orderData.id(), false);
                                }
                            }
                            break;
                        case R.id.action_print_order_selection:
                            if (event.data instanceof SearchReportView.SearchReportData) {
                                SearchReportView.SearchReportData searchReportData = (SearchReportView.SearchReportData) event.data;
                                reprintClosedOrderFlow(searchReportData.orderData.id(), true, false);
                            }
                            break;
                        case R.id.action_print_order:
                            if (event.data instanceof SearchReportView.SearchReportData) {
                                SearchReportView.SearchReportData searchReportData = (SearchReportView.SearchReportData) event.data;
                                reprintClosedOrderFlow(searchReportData.orderData.id(), false, false);
                            }
                            break;
                        case R.id.order_item_status:
                            if (event.data instanceof SearchReportView.ReportItem) {
                                SearchReportView.ReportItem reportItem = (SearchReportView.ReportItem) event.data;
                                getView().showOrderItemStatus(reportItem.title, reportItem.statusList);
                            }

                    }
                }),

                sharedUIEvents.map(event -> {
                    // Each case returns a new SearchCriteria built from searchCriteria, or
                    // searchCriteria itself when the event has nothing usable. The toggle cases
                    // flip the current flag.
                    switch (event.id) {
                        case R.id.relations_edit:
                            return updateRelation(event);
                        case R.id.waiter_name_edit:
                            return updateWaiter(event);
                        case R.id.table_name_edit:
                            return updateTable(event);
                        case R.id.order_total_rangebar:
                            return updateMinMaxTotalAmount(event);

                        case R.id.action_pick_start_date:
                            return updateStartingDateTime(DATE, event);
                        case R.id.action_pick_start_time:
                            return updateStartingDateTime(TIME, event);
                        case R.id.action_pick_end_date:
                            return updateEndingDateTime(DATE, event);
                        case R.id.action_pick_end_time:
                            return updateEndingDateTime(TIME, event);

                        case R.id.open_orders_button:
                            return updateOpenOrders(!searchCriteria.showOpenOrders);
                        case R.id.closed_orders_button:
                            return updateClosedOrders(!searchCriteria.showClosedOrders);
                        case R.id.payment_method_spinner:
                            return updatePaymentMethod(event);
                        case R.id.clear_filter_button:
                            return updateAllFilters(defaultSearchCriteria());
                    }
                    // Other events keep the current criteria. In the chain below, startWith pushes
                    // the filters to the view and emits them at once, so a search runs on resume.
                    // debounce(200 ms) merges quick edits into one search. distinctUntilChanged
                    // drops repeats, such as an unchanged text field. switchMap abandons a running
                    // search when newer criteria arrive, and always searches from offset 0.
                    return searchCriteria;
                }).startWith(updateAllFilters(searchCriteria)).debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged().switchMap((criteria) ->
                        rxFindOrders(criteria, 0).onErrorResumeNext((throwable) -> {
                            // The error is swallowed into an empty stream so the outer chain keeps
                            // running. isLoading is cleared by hand because handleSearchResults
                            // will not run.
                            handleRxError("Search orders", throwable);
                            isLoading = false;
                            return Observable.empty();
                        })
                ).subscribe(this::handleSearchResults),

                sharedUIEvents
                        .filter(event -> event.id == R.id.action_scroll_end && !isLoading && offset > 0)
                        .flatMap(event ->
                                rxFindOrders(searchCriteria, offset).onErrorResumeNext((throwable) -> {
                                    // flatMap, unlike switchMap, lets a page request finish even
                                    // if another event follows. The isLoading filter above keeps
                                    // it to one at a time.
                                    handleRxError("Search orders (next page)", throwable);
                                    isLoading = false;
                                    return Observable.empty();
                                })
                        ).subscribe(this::handleSearchResults),

                sharedUIEvents
                        .filter(event -> event.id == R.id.action_internal_load_order_report && event.data instanceof OrderSummaryItem)
                        .flatMap(event -> {
                            // A placeholder page in SearchReportLayout emits this event. The
                            // fetched order goes back to the view, which can then replace the
                            // placeholder.
                            final OrderSummaryItem summaryItem = (OrderSummaryItem) event.data;
                            return rxOpenOrderReport(summaryItem).onErrorResumeNext(throwable -> {
                                handleRxError("Get order report", throwable);
                                return Observable.empty();
                            });
                        })
                        .subscribe(result -> getView().setOrderReportData(result))
        );
    }

    /**
     * Sets isLoading and records the criteria when the request is built, before the service is
     * reached. A next-page request then reuses the same criteria that produced the first page. The
     * search runs on the schedulers from RxUtils.applyMaybeSchedulers.
     */
    private Observable<OrderSummaryData> rxFindOrders(SearchCriteria criteria, int offset) {
        isLoading = true;
        searchCriteria = criteria;

        return servicesFactory.obtain(AreaService.class).map((service) ->
                service.findOrders(criteria, offset)
        ).compose(RxUtils.applyMaybeSchedulers()).toObservable();
    }

    protected Observable<OrderData> rxOpenOrderReport(OrderSummaryItem orderSummaryItem) {
        return servicesFactory.obtain(OrderService.class).map(service ->
                service.fetchOrderById(orderSummaryItem.id(), false, false, true)
        ).compose(RxUtils.applyMaybeSchedulers()).toObservable();
    }

    @Override
    public void onPause() {
        super.onPause();

        // clear() rather than dispose() leaves the container usable, so onResume can add new
        // subscriptions.
        disposable.clear();
    }

    @Override
    public void onSaveState(Bundle bundle) {
        bundle.putSerializable(TAG_SEARCH_CRITERIA, searchCriteria);
    }

    @Override
    public SearchView getView() {
        return (SearchView) mView;
    }

    @Override
    public void onWorkspaceActionDone(String actionId, Bundle bundle) {
        // Called when a workspace action finishes. "MoveOrder" opens the moved order in its target
        // area, and "RequestPaymentMethods" fills the spinner once the workspace holds the payment
        // methods.
        switch (actionId) {
            case "ReopenOrder":
                mNavController.goToMenuScreen(mWorkspace);
                break;

            case "MoveOrder":
                final AreaItem targetArea = (AreaItem) getSerializable(bundle, "TargetArea");
                final UUID selectedOrderId = (UUID) getSerializable(bundle, "SelOrderId");
                openSearchScreenOrder(mWorkspace.session().rootAreaId(), targetArea.id(), selectedOrderId, false);
                break;

            case "GoBack":
                // GoBack checks in order: the return order first, then an area screen whose
                // workspace area has returnArea as its parent, then the menu screen in POS mode,
                // otherwise the area screen.
                if (returnOrder != null) {
                    openReturnOrder();
                } else {
                    if (returnArea != null) {
                        mNavController.goToAreaScreen(mWorkspace.newBuilder().area(new AreaItem.Builder().parentId(returnArea).build()).build());
                    } else {
                        if (mWorkspace.session().isPosMode()) {
                            mNavController.goToMenuScreen(mWorkspace);
                        } else {
                            mNavController.goToAreaScreen(mWorkspace);
                        }
                    }
                }
                break;

            case "RequestPaymentMethods":
                updatePaymentMethods(mWorkspace.paymentMethods());
                break;
            default:
                break;
        }
    }

    /**
     * Covers the session's shift start until now, shows only closed orders, leaves the name
     * filters empty, and uses the same "any" payment entry that updatePaymentMethods puts first. A
     * max total of 0 is shown by formatTotal as having no upper limit.
     */
    protected SearchCriteria defaultSearchCriteria() {
        final Calendar from = Calendar.getInstance();
        from.setTimeInMillis(mWorkspace.session().shiftStartTime());

        return new SearchCriteria.Builder()
                .startingDateTime(from)
                .endingDateTime(Calendar.getInstance())
                .minTotalAmount(0)
                .maxTotalAmount(0)
                .tableName("")
                .waiterName("")
                .relationName("")
                .showOpenOrders(false)
                .showClosedOrders(true)
                .paymentMethod(new PaymentMethod.Builder()
                        .id(new UUID(0L, 0L))
                        .attribute(PaymentMethod.Type.DUMMY)
                        .rawText(getView().getString(R.string.search_any_value))
                        .build()
                )
                .build();
    }

    protected String formatTotal(int min, int max) {
        // With min 10, max 50 and symbol "$" this gives "10-50 $". With max 0 it gives "10-∞ $".
        return max > 0 ? String.format(Locale.US, "%d-%d %s", min, max, currencySymbol) : String.format(Locale.US, "%d-\u221E %s", min, currencySymbol);
    }

    private void handleSearchResults(OrderSummaryData results) {
        // A result with previousPage() >= 0 is a later page and is appended, keeping its nextPage.
        // Any other result replaces the list, as does a result that arrives before any list
        // exists.
        if (results.previousPage() >= 0 && searchResultsData != null) {
            searchResultsData = searchResultsData.newBuilder().append(results.items()).nextPage(results.nextPage()).build();
        } else {
            searchResultsData = results;
        }
        isLoading = false;
        // The next page value becomes the offset for the scroll-end chain. A value of 0 or below
        // stops further paging.
        offset = results.nextPage();
        getView().showSearchQueryResults(searchResultsData);
    }

    protected SearchCriteria updateAllFilters(final SearchCriteria filter) {
        getView()
                .setFilterDate(R.id.start_date_button, filter.startingDateTime)
                .setFilterTime(R.id.start_time_button, filter.startingDateTime)
                .setFilterDate(R.id.end_date_button, filter.endingDateTime)
                .setFilterTime(R.id.end_time_button, filter.endingDateTime)
                .setFilterTable(filter.tableName)
                .setFilterWaiter(filter.waiterName)
                .setFilterRelation(filter.relationName)
                .setFilterClosedOrders(filter.showClosedOrders)
                .setFilterOpenOrders(filter.showOpenOrders)
                .setFilterOrderTotalText(formatTotal(filter.minTotalAmount, filter.maxTotalAmount))
                .setFilterOrderTotalMinMax(filter.minTotalAmount, filter.maxTotalAmount);

        // Without cached payment methods it asks for them. The "RequestPaymentMethods" branch of
        // onWorkspaceActionDone then fills the spinner.
        final List<PaymentMethod> paymentMethods = mWorkspace.paymentMethods();

        if (paymentMethods != null) {
            updatePaymentMethods(paymentMethods);
        } else {
            requestPaymentMethods(null);
        }
        return filter;
    }

    /**
     * Updates the button at once, although the search itself waits for the debounce.
     */
    private SearchCriteria updateClosedOrders(boolean newValue) {
        getView().setFilterClosedOrders(newValue);
        return searchCriteria.newBuilder().showClosedOrders(newValue).build();
    }

    protected SearchCriteria updateEndingDateTime(final int what, Event event) {
        if (event.data instanceof Calendar) {
            Calendar dateTime = (Calendar) event.data;

            switch (what) {
                case DATE:
                    getView().setFilterDate(R.id.end_date_button, dateTime);
                    return searchCriteria.newBuilder().endingDateTime(dateTime).build();
                case TIME:
                    getView().setFilterTime(R.id.end_time_button, dateTime);
                    // Only the time pick sets seconds to 59, so the whole end minute is included.
                    // This changes the Calendar carried by the event.
                    dateTime.set(Calendar.SECOND, 59);
                    return searchCriteria.newBuilder().endingDateTime(dateTime).build();
            }
        }
        return searchCriteria;
    }

    private SearchCriteria updateMinMaxTotalAmount(Event event) {
        if (event.data instanceof SearchCriteriaLayout.OrderTotalRange) {
            final SearchCriteriaLayout.OrderTotalRange range = (SearchCriteriaLayout.OrderTotalRange) event.data;
            // The range is taken as given; a max of 0 is shown as open-ended by formatTotal.
            return searchCriteria.newBuilder().minTotalAmount(range.min).maxTotalAmount(range.max).build();
        }
        return searchCriteria;
    }

    private SearchCriteria updateOpenOrders(boolean newValue) {
        getView().setFilterOpenOrders(newValue);
        return searchCriteria.newBuilder().showOpenOrders(newValue).build();
    }

    private SearchCriteria updatePaymentMethod(Event event) {
        if (event.data instanceof PaymentMethod) {
            PaymentMethod paymentMethod = (PaymentMethod) event.data;
            return searchCriteria.newBuilder().paymentMethod(paymentMethod).build();
        }
        return searchCriteria;
    }

    private void updatePaymentMethods(List<PaymentMethod> paymentMethods) {

        final List<PaymentMethod> methods;
        if (paymentMethods != null) {
            // The list is copied so that adding the "any" entry does not change the workspace's
            // list.
            methods = new ArrayList<>(paymentMethods);
        } else {
            methods = new ArrayList<>(1);
        }

        // The "any" entry always sits first in the spinner, even when no payment methods are
        // known.
        methods.add(0, new PaymentMethod.Builder()
                .id(new UUID(0L, 0L))
                .attribute(PaymentMethod.Type.DUMMY)
                .rawText(getView().getString(R.string.search_any_value))
                .build());

        getView().setPaymentMethods(methods);
    }

    private SearchCriteria updateRelation(Event event) {
        if (event.data instanceof String) {
            String relationName = (String) event.data;
            // do not update the filter if nothing changed.
            if (!StringUtils.equals(searchCriteria.relationName, relationName)) {
                return searchCriteria.newBuilder().relationName(relationName).build();
            }
        }
        return searchCriteria;
    }

    protected SearchCriteria updateStartingDateTime(final int what, Event event) {
        if (event.data instanceof Calendar) {
            Calendar dateTime = (Calendar) event.data;

            switch (what) {
                case DATE:
                    getView().setFilterDate(R.id.start_date_button, dateTime);
                    return searchCriteria.newBuilder().startingDateTime(dateTime).build();
                case TIME:
                    getView().setFilterTime(R.id.start_time_button, dateTime);
                    return searchCriteria.newBuilder().startingDateTime(dateTime).build();
            }
        }
        return searchCriteria;
    }

    private SearchCriteria updateTable(Event event) {
        if (event.data instanceof String) {
            String tableName = (String) event.data;
            // do not update the filter if nothing changed.
            if (!StringUtils.equals(searchCriteria.tableName, tableName)) {
                return searchCriteria.newBuilder().tableName(tableName).build();
            }
        }
        return searchCriteria;
    }

    private SearchCriteria updateWaiter(Event event) {
        if (event.data instanceof String) {
            String waiterName = (String) event.data;
            // do not update the filter if nothing changed.
            if (!StringUtils.equals(searchCriteria.waiterName, waiterName)) {
                return searchCriteria.newBuilder().waiterName(waiterName).build();
            }
        }
        return searchCriteria;
    }

    /**
     * With SOURCE retention the annotation is discarded at compile time and has no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface FieldType {
    }

    private void openReturnOrder() {
        // Looks up returnArea under the session root area and opens returnOrder there. The
        // subscription joins the disposable, so onPause cancels it. An order with payment started,
        // or one marked read-only, goes to the payment screen; any other goes to the menu screen.
        MaybeConsumers.subscribeAutoDispose(servicesFactory.obtain(AreaService.class)
                        .map(s -> s.findArea(returnArea, mWorkspace.session().rootAreaId()))
                        .compose(RxUtils.applyMaybeSchedulers())
                        .flatMap(fromAreaItem -> openOrder(fromAreaItem, returnOrder, false))
                , disposable , order -> {
                    if (order.isPaymentStarted() || order.attribute(OrderData.READ_ONLY)) {
                        mNavController.goToPaymentScreen(mWorkspace);
                    } else {
                        mNavController.goToMenuScreen(mWorkspace);
                    }
                }
        );
    }

}
