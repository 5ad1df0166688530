/*
 * Drives the unexpected-payments search screen. It turns view events into a SearchCriteria holding
 * a start and end date-time, queries AreaService for payments in that range and pushes the results
 * back to the view. onCreate restores the criteria from saved state, or on a fresh start defaults
 * them to the span from shift start to now and reads an optional pin code from the args. onResume
 * subscribes two chains to one shared event stream: one opens the pickers, the other builds
 * criteria and searches; onPause clears both. searchCriteria is the shared state: the update
 * helpers derive new criteria from it, and rxFindPayments writes it back before each query, which
 * is why onSaveState stores it.
 */
package nl.miribex.mpos.ui.unexpectedPayments;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.PaymentInfo;
import com.zalteto.epos.services.data.SearchCriteria;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.WorkspacePresenter;
import nl.miribex.mpos.ui.main.NavigationController;

@Singleton
public class UnexpectedPaymentPresenter extends WorkspacePresenter {

    /**
     * Bundle key under which the criteria survive activity re-creation.
     */
    private static final String TAG_SEARCH_CRITERIA = "SearchCriteria";

    /**
     * DATE and TIME select which filter label a picker result refreshes; FieldType has source
     * retention, so only lint tools check that callers pass one of these two values.
     */
    private static final int DATE = 1;

    private static final int TIME = 2;

    @IntDef({ DATE, TIME })
    @Retention(RetentionPolicy.SOURCE)
    @interface FieldType {}

    private final ServicesFactory servicesFactory;

    private SearchCriteria searchCriteria;
    private List<PaymentInfo> paymentResultsData;
    /**
     * Sent with every payment query; it is only read from the args on a fresh start, never when
     * state is restored.
     */
    private String pinCode;

    /**
     * Holds both onResume subscriptions so onPause can release them together.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    @Inject
    public UnexpectedPaymentPresenter(UnexpectedPaymentView view, NavigationController nc, ActionFactory af,
                                      ServicesFactory sf, Bus bus, Workspace workspace) {
        super(view, nc, af, sf, bus, workspace);
        servicesFactory = sf;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, Bundle args) {
        super.onCreate(savedInstanceState, args);

        // Restored criteria take precedence over the defaults, and the pin code is not read again
        // after a restore.
        if (savedInstanceState != null) {
            // Recover state after activity re-creation
            searchCriteria = (SearchCriteria) savedInstanceState.getSerializable(TAG_SEARCH_CRITERIA);

        } else {
            searchCriteria = defaultSearchCriteria();

            //extras
            if (args.containsKey("PINCODE"))
                pinCode = args.getString("PINCODE");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // share() gives both subscribers one upstream subscription, so the view's click listener
        // inside getEvents is installed only once instead of once per subscriber.
        final Observable<Event> sharedUIEvents = getView().getEvents().share();

        // In the second chain, startWith fills all four filter fields and triggers an initial
        // search. debounce(200 ms) lets only the last of several quick changes through.
        // distinctUntilChanged skips criteria equal to the last ones emitted. switchMap drops a
        // pending query when newer criteria arrive.
        disposable.addAll(
                //Show date or time picker dialogs
                sharedUIEvents.subscribe(event -> {
                    switch (event.id) {
                        case R.id.start_date_button:
                            getView().showDatePicker(R.id.action_pick_start_date, searchCriteria.startingDateTime);
                            break;

                        case R.id.start_time_button:
                            getView().showTimePicker(R.id.action_pick_start_time, searchCriteria.startingDateTime);
                            break;

                        case R.id.end_date_button:
                            getView().showDatePicker(R.id.action_pick_end_date, searchCriteria.endingDateTime);
                            break;

                        case R.id.end_time_button:
                            getView().showTimePicker(R.id.action_pick_end_time, searchCriteria.endingDateTime);
                            break;

                        case R.id.search_results_info:
                            // Handle press on hide/expand results panel
                            final boolean expanded = (Boolean) event.data;
                            getView().expandResultsPanel(!expanded);
                            break;
                    }
                }),

                //Process UI changes
                sharedUIEvents
                        .map(event -> {
                            // Each event is mapped to a SearchCriteria. Events unrelated to the
                            // filters return the current criteria object, which
                            // distinctUntilChanged normally suppresses, so they do not start a
                            // search.
                            switch (event.id) {
                                case R.id.action_pick_end_date:
                                    return updateEndingDateTime(DATE, event);

                                case R.id.action_pick_end_time:
                                    return updateEndingDateTime(TIME, event);

                                case R.id.action_pick_start_date:
                                    return updateStartingDateTime(DATE, event);

                                case R.id.action_pick_start_time:
                                    return updateStartingDateTime(TIME, event);

                                case R.id.clear_filter_button:
                                    // Clearing resets the range to shift start through now and
                                    // redraws all four filter fields in one step.
                                    return updateAllFilters(defaultSearchCriteria());

                                default:
                                    //no changes
                                    return searchCriteria;
                            }
                        })
                        //Start with initial UI state
                        .startWith(updateAllFilters(searchCriteria))

                        .debounce(200, TimeUnit.MILLISECONDS)
                        .distinctUntilChanged()
                        //Start searching payments
                        .switchMap(criteria ->
                                rxFindPayments(criteria).onErrorResumeNext(throwable -> {
                                    // Reports the error and swaps it for an empty stream, so the
                                    // outer chain stays subscribed; without this, one failed query
                                    // would end all later searches.
                                    handleRxError("Unexpected payments", throwable);
                                    return Observable.empty();
                                }))
                        .subscribe(data -> handleSearchResults(data))

        );
    }

    private Observable<List<PaymentInfo>> rxFindPayments(SearchCriteria criteria) {
        // Stores the criteria before the query runs, so later picker events build on them and
        // onSaveState keeps them even if the query fails.
        searchCriteria = criteria;

        // The service lookup and the query form one asynchronous chain, run with the schedulers
        // from RxUtils and converted to an Observable so switchMap can cancel it.
        return servicesFactory.obtain(AreaService.class)
                .map(service -> service.getUnexpectedPayments(criteria, pinCode))
                .compose(RxUtils.applyMaybeSchedulers())
                .toObservable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear disposes the current subscriptions but leaves the container usable for the next
        // onResume; without it, view events would keep starting searches while the screen is
        // paused.
        disposable.clear();
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putSerializable(TAG_SEARCH_CRITERIA, searchCriteria);
    }

    @Override
    public UnexpectedPaymentView getView() {
        return (UnexpectedPaymentView) mView;
    }


    /**
     * Routes by tag. MoveOrder opens the search screen on the chosen order in the target area.
     * GoBack returns to the menu screen in POS mode, and to the area screen otherwise. ReopenOrder
     * goes to the menu screen. Any other tag is ignored.
     */
    @Override
    public void onWorkspaceActionDone(String tag, Bundle extra) {
        switch (tag) {
            case "MoveOrder":
                AreaItem targetArea = (AreaItem) getSerializable(extra, "TargetArea");
                UUID orderId = (UUID) getSerializable(extra, "SelOrderId");

                openSearchScreenOrder(
                        mWorkspace.session().rootAreaId(),
                        targetArea.id(),
                        orderId,
                        false);
                break;

            case "GoBack":
                if (mWorkspace.session().isPosMode())
                    mNavController.goToMenuScreen(mWorkspace);
                else
                    mNavController.goToAreaScreen(mWorkspace);
                break;

            case "ReopenOrder":
                mNavController.goToMenuScreen(mWorkspace);
                break;
        }
    }

    /**
     * The range starts at the session's shift start time in milliseconds and ends at the current
     * time; for example, a shift that started at 08:00, opened at 14:30, gives 08:00 to 14:30.
     */
    private SearchCriteria defaultSearchCriteria() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mWorkspace.session().shiftStartTime());

        return new SearchCriteria.Builder()
                .startingDateTime(c)
                .endingDateTime(Calendar.getInstance())
                .build();
    }

    private void handleSearchResults(List<PaymentInfo> data) {
        paymentResultsData = data;
        getView().showSearchQueryResults(paymentResultsData);
    }

    /**
     * Writes both date and time labels for start and end, then returns the same criteria, so it
     * can be used inline in the stream as the startWith value and for clearing.
     */
    private SearchCriteria updateAllFilters(SearchCriteria criteria) {
        getView()
                .setFilterDate(R.id.start_date_button, criteria.startingDateTime)
                .setFilterTime(R.id.start_time_button, criteria.startingDateTime)
                .setFilterDate(R.id.end_date_button, criteria.endingDateTime)
                .setFilterTime(R.id.end_time_button, criteria.endingDateTime);
        return criteria;
    }

    @NonNull
    private SearchCriteria updateStartingDateTime(@FieldType int what, Event ev) {
        final Object data = ev.data;

        if (data instanceof Calendar) {
            Calendar cal = (Calendar) data;

            if (what == DATE) {
                getView().setFilterDate(R.id.start_date_button, cal);
                return searchCriteria.newBuilder()
                        .startingDateTime(cal)
                        .build();
            } else if (what == TIME) {
                getView().setFilterTime(R.id.start_time_button, cal);
                return searchCriteria.newBuilder()
                        .startingDateTime(cal)
                        .build();
            }
        }

        // Don't need to update
        return searchCriteria;
    }

    @NonNull
    private SearchCriteria updateEndingDateTime(@FieldType int what, Event ev) {
        final Object data = ev.data;

        if (data instanceof Calendar) {
            Calendar cal = (Calendar) data;

            if (what == DATE) {
                getView().setFilterDate(R.id.end_date_button, cal);
                return searchCriteria.newBuilder()
                        .endingDateTime(cal)
                        .build();
            } else if (what == TIME) {
                getView().setFilterTime(R.id.end_time_button, cal);
                return searchCriteria.newBuilder()
                        .endingDateTime(cal)
                        .build();
            }
        }

        // Don't need to update
        return searchCriteria;
    }

}
