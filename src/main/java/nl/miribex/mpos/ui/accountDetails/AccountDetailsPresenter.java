/*
 * Runs the account details screen for one customer: it keeps the customer id, display name and
 * filter criteria across restarts, turns view events into commands or new criteria, and loads that
 * customer's transactions page by page through AreaService. handleUiEvents shares one view event
 * stream among four subscriptions: direct commands, filter changes that restart the search,
 * end-of-list paging, and loading one order's report. The inherited fields searchCriteria,
 * searchResultsData, offset and isLoading tie these together. rxFindTransactions sets the criteria
 * and loading flag, handleSearchResults builds the list and next offset, and the paging
 * subscription reads both.
 */
package nl.miribex.mpos.ui.accountDetails;

import android.os.Bundle;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderSummaryItem;
import com.zalteto.epos.services.data.SearchCriteria;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.main.NavigationController;
import nl.miribex.mpos.ui.search.SearchPresenter;
import nl.miribex.mpos.ui.search.SearchReportView;
import nl.miribex.mpos.ui.search.SearchView;

public class AccountDetailsPresenter extends SearchPresenter {

    /**
     * Keys used in both the caller's input bundle and the saved state, so a restored presenter
     * reads the customer the same way a new one does.
     */
    public static final String TAG_CUSTOMER = "Customer";
    public static final String TAG_CUSTOMER_NAME = "CustomerName";
    private String customer;
    private String customerName;

    public AccountDetailsPresenter(SearchView view,
                                   NavigationController nc, ActionFactory af,
                                   ServicesFactory sf, Bus bus, Workspace workspace) {
        super(view, nc, af, sf, bus, workspace);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Bundle inputBundle) {
        super.onCreate(savedInstanceState, inputBundle);
        // Saved state takes precedence. inputBundle is read only when there is no saved state, and
        // it must then be non-null.
        if (savedInstanceState != null) {
            searchCriteria = (SearchCriteria) savedInstanceState.getSerializable("SearchCriteria");
            customer = savedInstanceState.getString(TAG_CUSTOMER);
            customerName = savedInstanceState.getString(TAG_CUSTOMER_NAME);
        } else {
            searchCriteria = defaultSearchCriteria();
            customer = inputBundle.getString(TAG_CUSTOMER);
            customerName = inputBundle.getString(TAG_CUSTOMER_NAME);
        }

        // Set after either branch, so the title appears both on first creation and after a
        // restore.
        getView().setTitle(customerName);
    }

    @Override
    public void onSaveState(Bundle outState) {
        // Keys must match those read in onCreate. The strings are stored as Serializable values,
        // which Bundle.getString still returns as strings.
        outState.putSerializable("SearchCriteria", searchCriteria);
        outState.putSerializable(TAG_CUSTOMER, customer);
        outState.putSerializable(TAG_CUSTOMER_NAME, customerName);
    }

    @Override
    protected void handleUiEvents() {
        // share gives the four subscriptions below a single subscription to the view's event
        // source, so each event reaches all of them once.
        Observable<Event> sharedUIEvents = getView().getEvents().share();
        final AccountDetailsPresenter presenter = this;

        this.disposable.addAll(
            sharedUIEvents.subscribe(
                (Event event) -> {
                    // Commands that act on the view or start another flow; they produce no new
                    // criteria.
                    switch (event.id) {
                        case R.id.action_open_order:
                            if (event.data instanceof SearchReportView.SearchReportData) {
                                final SearchReportView.SearchReportData data =
                                    (SearchReportView.SearchReportData) event.data;
                                // An order flagged with a deleted area is moved into an area item
                                // rebuilt from the summary's facility id and area name, with the
                                // session's root area as parent. A closed order is reopened. Any
                                // other order opens in its own area.
                                if (data.summaryData.attribute(OrderSummaryItem.Attributes.DELETED_AREA)) {
                                    final AreaItem areaItem = new AreaItem.Builder()
                                        .id(data.summaryData.facilityId())
                                        .title(data.summaryData.areaName())
                                        .parentId(mWorkspace.session().rootAreaId())
                                        .build();
                                    moveSearchScreenOrder(areaItem, data.orderData.id(), null, null);
                                } else if (data.orderData.isClosed()) {
                                    reopenClosedOrder(data.orderData.id(), true, null, "");
                                } else {
                                    openSearchScreenOrder(mWorkspace.session().rootAreaId(),
                                        data.orderData.areaId(),
                                        data.orderData.id(), false);
                                }
                            }
                            break;

                        case R.id.action_print_order:
                            if (event.data instanceof SearchReportView.SearchReportData) {
                                final SearchReportView.SearchReportData data =
                                    (SearchReportView.SearchReportData) event.data;
                                reprintClosedOrderFlow(data.orderData.id(), false, false);
                            }
                            break;

                        case R.id.action_print_order_selection:
                            if (event.data instanceof SearchReportView.SearchReportData) {
                                final SearchReportView.SearchReportData data =
                                    (SearchReportView.SearchReportData) event.data;
                                reprintClosedOrderFlow(data.orderData.id(), true, false);
                            }
                            break;

                        // No break follows, so control continues into the next case. Its Integer
                        // check does not match a ReportItem, so only the status list is shown.
                        case R.id.order_item_status:
                            if (event.data instanceof SearchReportView.ReportItem) {
                                final SearchReportView.ReportItem reportItem =
                                    (SearchReportView.ReportItem) event.data;
                                getView().showOrderItemStatus(reportItem.title, reportItem.statusList);
                            }
                        case R.id.action_show_order_report:
                            // event.data is a row position in the current results; the report
                            // panel opens only for items whose showReportView allows it.
                            if (event.data instanceof Integer) {
                                final OrderSummaryItem data = searchResultsData.item((Integer) event.data);
                                if (data.showReportView())
                                    getView().showOrderReport((Integer) event.data);

                            }
                            break;

                        case R.id.end_date_button:
                            getView().showDatePicker(R.id.action_pick_end_date, searchCriteria.endingDateTime);
                            break;

                        case R.id.end_time_button:
                            getView().showTimePicker(R.id.action_pick_end_time, searchCriteria.endingDateTime);
                            break;

                        case R.id.report_close:
                            getView().hideOrderReport();
                            break;

                        case R.id.search_results_info:
                            // event.data carries the panel's current expanded state as a Boolean,
                            // and the panel is set to the opposite state.
                            final boolean expanded = (boolean) event.data;
                            getView().expandResultsPanel(!expanded);
                            break;

                        case R.id.start_date_button:
                            getView().showDatePicker(R.id.action_pick_start_date, searchCriteria.startingDateTime);
                            break;

                        case R.id.start_time_button:
                            getView().showTimePicker(R.id.action_pick_start_time, searchCriteria.startingDateTime);
                            break;
                    }
                }
            ),

            sharedUIEvents
                .map((Event event) -> {
                    switch (event.id) {
                        case R.id.clear_filter_button:
                            return updateAllFilters(defaultSearchCriteria());

                        case R.id.orders_button:
                            return updateOrders(!searchCriteria.showOrders);

                        case R.id.deposits_button:
                            return updateDeposits(!searchCriteria.showDeposits);

                        case R.id.withdrawals_button:
                            return updateWithdrawals(!searchCriteria.showWithdrawals);

                        case R.id.action_pick_start_date:
                            // Date pickers pass 1 and time pickers pass 2 to the same update
                            // method, along with the picker event.
                            return updateStartingDateTime(1, event);

                        case R.id.action_pick_start_time:
                            return updateStartingDateTime(2, event);

                        case R.id.action_pick_end_date:
                            return updateEndingDateTime(1, event);

                        case R.id.action_pick_end_time:
                            return updateEndingDateTime(2, event);
                    }

                    return searchCriteria;
                })
                .startWith(updateAllFilters(searchCriteria))
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .switchMap((filteredCriteria) ->
                    rxFindTransactions(filteredCriteria, 0)
                        .onErrorResumeNext((throwable) -> {
                            isLoading = false;
                            handleRxError("Account details", throwable);
                            return Observable.empty();
                        })
                )
                .subscribe((data) -> presenter.handleSearchResults(data)),

            sharedUIEvents
                .filter((event) -> event.id == R.id.action_scroll_end && !isLoading && offset > 0)
                .flatMap((event) ->
                    rxFindTransactions(searchCriteria, offset)
                        .onErrorResumeNext((throwable) -> {
                            isLoading = false;
                            handleRxError("Account details (next page)", throwable);
                            return Observable.<OrderSummaryData>empty();
                        })
                )
                .subscribe((data) -> presenter.handleSearchResults(data)),

            sharedUIEvents
                .filter((event) ->
                    event.id == R.id.action_internal_load_order_report
                        && event.data instanceof OrderSummaryItem
                )
                .map((event) -> (OrderSummaryItem) event.data)
                .flatMap((orderSummaryItem) ->
                    getOrderReport(orderSummaryItem)
                        .map((orderData) ->
                            orderSummaryItem.isConsumption() ?
                                orderData.newBuilder().id(orderSummaryItem.id()).build() : orderData
                        )
                        .onErrorResumeNext((throwable) -> {
                                handleRxError("Get order report", throwable);
                                return Observable.<OrderData>empty();
                            }
                        )
                )
                .subscribe((orderData) -> getView().setOrderReportData(orderData))
        );
    }


    @Override
    public void onWorkspaceActionDone(String tag, Bundle parameters) {
        // GoBack returns to the customer accounts screen; any other tag keeps the base behaviour.
        switch (tag) {
            case "GoBack":
                mNavController.manageCustomerAccounts();
                break;
            default:
                super.onWorkspaceActionDone(tag, parameters);
                break;
        }
    }

    @Override
    protected SearchCriteria defaultSearchCriteria() {
        // Start is one calendar month before the current shift start: day 15 at 08:00 becomes day
        // 15 of the previous month at 08:00. Calendar clamps days that do not exist, so day 31
        // after a 30-day month becomes day 30.
        final Calendar start = Calendar.getInstance();
        start.setTimeInMillis(mWorkspace.session().shiftStartTime());
        start.add(Calendar.MONTH, -1);

        // End is the current time with seconds set to 59, covering the current minute.
        // Milliseconds keep their current value.
        final Calendar end = Calendar.getInstance();
        end.set(Calendar.SECOND, 59);

        return new SearchCriteria.Builder()
            .startingDateTime(start)
            .endingDateTime(end)
            .showDeposits(true)
            .showOrders(true)
            .showWithdrawals(true)
            .build();
    }

    @Override
    public AccountDetailsView getView() {
        // The cast holds because the fragment's module binds SearchView to AccountDetailsView.
        return (AccountDetailsView) mView;
    }


    @Override
    protected SearchCriteria updateAllFilters(SearchCriteria criteria) {
        // Pushes every part of the criteria into the filter controls and returns the same criteria
        // unchanged, so this method can sit inside the stream.
        getView()
            .setFilterOrders(criteria.showOrders)
            .setFilterDeposits(criteria.showDeposits)
            .setFilterWithdrawals(criteria.showWithdrawals)

            .setFilterDate(R.id.start_date_button, criteria.startingDateTime)
            .setFilterTime(R.id.start_time_button, criteria.startingDateTime)

            .setFilterDate(R.id.end_date_button, criteria.endingDateTime)
            .setFilterTime(R.id.end_time_button, criteria.endingDateTime);

        return criteria;
    }

    private Observable<OrderSummaryData> rxFindTransactions(SearchCriteria criteria, int offset) {
        // These assignments happen when the method is called, not when the request runs. Setting
        // isLoading here blocks the paging subscription until results or an error clear it.
        isLoading = true;
        searchCriteria = criteria;
        // Offset 0 means a new search, so the old results are dropped and handleSearchResults
        // builds a fresh list.
        if (offset == 0)
            // Reset search results data
            searchResultsData = null;

        return servicesFactory.obtain(AreaService.class)
            .map((service) ->
                service.findTransactions(
                    customer, criteria, offset,
                    searchResultsData == null ? 0 : searchResultsData.size())
            )
            .compose(RxUtils.applyMaybeSchedulers())
            .toObservable();
    }

    private void handleSearchResults(OrderSummaryData data) {
        // A negative previousPage marks a first page, which replaces the list; later pages are
        // appended and take the new nextPage. Example: 50 rows loaded plus a page of 50 with
        // nextPage 0 gives 100 rows, and paging stops.
        if (data.previousPage() < 0 || searchResultsData == null)
            // Start with a new list
            searchResultsData = data;
        else {
            // Append data to existing list
            searchResultsData = searchResultsData.newBuilder()
                .append(data.items())
                .nextPage(data.nextPage())
                .build();
        }

        isLoading = false;
        // offset feeds the paging filter, which requires a positive value.
        offset = data.nextPage();
        getView().showSearchQueryResults(searchResultsData);
    }

    private SearchCriteria updateOrders(boolean newValue) {
        // The toggle in the view changes at once. The searchCriteria field changes only when
        // rxFindTransactions runs with the returned copy.
        getView().setFilterOrders(newValue);
        return searchCriteria.newBuilder()
            .showOrders(newValue)
            .build();
    }

    private SearchCriteria updateDeposits(boolean newValue) {
        getView().setFilterDeposits(newValue);
        return searchCriteria.newBuilder()
            .showDeposits(newValue)
            .build();
    }

    private SearchCriteria updateWithdrawals(boolean newValue) {
        getView().setFilterWithdrawals(newValue);
        return searchCriteria.newBuilder()
            .showWithdrawals(newValue)
            .build();
    }

    private Observable<OrderData> getOrderReport(OrderSummaryItem data) {
        // Consumption orders are fetched from OrderService by uuid; all others use the inherited
        // order report call.
        if (data.isConsumption())
            return rxOpenConsumptionOrderReport(data);

        return rxOpenOrderReport(data);
    }

    private Observable<OrderData> rxOpenConsumptionOrderReport(final OrderSummaryItem summaryItem) {
        // Converted to an Observable so it fits the flatMap in handleUiEvents. An empty result
        // completes without emitting a report.
        return servicesFactory.obtain(OrderService.class)
            .map((orderService) -> orderService.fetchConsumptionOrderById(summaryItem.uuid()))
            .compose(RxUtils.applyMaybeSchedulers())
            .toObservable();
    }

}
