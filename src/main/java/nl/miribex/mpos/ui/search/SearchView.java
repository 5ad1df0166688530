/*
 * Wraps the views of the order search screen for its presenter. The constructor looks up the
 * filter panel, results panel, info label, results list and order report in the fragment's root
 * view. getEvents merges the event streams of the three child layouts with clicks on the info
 * label. The filter setters forward values to the criteria layout and return this so calls can be
 * chained. showSearchQueryResults feeds the same results to both the list and the report, then
 * sets the label and title according to the orientation captured at construction.
 */
package nl.miribex.mpos.ui.search;

import android.animation.LayoutTransition;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.PaymentMethod;

import io.reactivex.Observable;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.common.OrderItemStatusDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.UiUtils;

public class SearchView extends WorkspaceView {

    /**
     * Converted to pixels by UiUtils.getPixels, this is both the height the results panel shrinks
     * to and the threshold used to tell whether it is currently expanded.
     */
    private final static int COLLAPSED_RESULTS_PANEL_HEIGHT = 64;

    /**
     * Read once in the constructor and never updated, so it decides the label click wiring and the
     * label-versus-title layout for the life of this view.
     */
    protected final int orientation;

    protected SearchCriteriaLayout filtersLayout;
    private ViewGroup resultsPanel;
    protected TextView resultsInfo;
    protected SearchResultsLayout resultsLayout;
    protected SearchReportLayout reportLayout;

    public SearchView(WorkspaceFragment fragment, MainView container) {
        super(fragment, container);
        setPrimaryToolbar(R.id.app_toolbar, R.menu.search_screen_top);

        orientation = getDisplayOrientation();
        // If the fragment has no view yet, every view field below stays null.
        ViewGroup rootView = (ViewGroup) fragment.getView();
        if (rootView != null) {
            filtersLayout = (SearchCriteriaLayout) rootView.findViewById(R.id.search_filters_panel);
            resultsPanel = (ViewGroup) rootView.findViewById(R.id.search_results_panel);
            resultsInfo = (TextView) rootView.findViewById(R.id.search_results_info);
            resultsLayout = (SearchResultsLayout) rootView.findViewById(R.id.search_results_list);
            reportLayout = (SearchReportLayout) rootView.findViewById(R.id.search_results_report);
            // Print buttons in the report are shown only when the session's UI options return an
            // item for toolbar slot 8.
            boolean value = fragment.getWorkspace().session().uiOptions().getMenuToolbarItem(8) != null;
            reportLayout.setShowPrintButtons(value);
            // For orientation 1, CHANGING transitions are enabled on the root so that size
            // changes, such as the panel height set in expandResultsPanel, are animated by the
            // layout.
            if (orientation == 1) {
                LayoutTransition transitions = rootView.getLayoutTransition();
                transitions.enableTransitionType(LayoutTransition.CHANGING);
            }
        }
    }

    /**
     * The fourth merged stream only installs a click listener on the info label when subscribed,
     * and only for orientations 1 and 2. Each click emits an Event carrying the label's view id
     * and whether the panel is taller than the collapsed height. For example, if getPixels(64)
     * gives 128 and the panel is 128 pixels tall, it sends false. A new subscription replaces the
     * listener installed by the previous one.
     */
    public Observable<Event> getEvents() {
        return Observable.merge(filtersLayout.getEvents(), resultsLayout.getEvents(), reportLayout.getEvents(),
                Observable.create(emitter -> {
                    switch (orientation) {
                        case 1:
                        case 2:
                            resultsInfo.setOnClickListener(view -> {
                                Boolean value = (resultsPanel.getHeight() > UiUtils.getPixels(COLLAPSED_RESULTS_PANEL_HEIGHT));
                                emitter.onNext(new Event(view.getId(), value));
                            });
                            break;
                    }
                })
        );
    }

    /**
     * The current state is derived from the panel's actual height, so a panel not yet laid out
     * (height 0) counts as collapsed. Layout params and the icon change only when the requested
     * state differs. For example, with value true and the height equal to the collapsed pixels,
     * the height becomes MATCH_PARENT and the collapse icon is shown. The cast requires the
     * panel's parent to be a FrameLayout.
     */
    public void expandResultsPanel(boolean value) {
        if (resultsPanel != null) {
            int collapsedHeightPixels = UiUtils.getPixels(COLLAPSED_RESULTS_PANEL_HEIGHT);
            boolean expanded = resultsPanel.getHeight() > collapsedHeightPixels;
            if (value != expanded) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) resultsPanel.getLayoutParams();
                layoutParams.height = value ? FrameLayout.LayoutParams.MATCH_PARENT : collapsedHeightPixels;
                resultsPanel.setLayoutParams(layoutParams);
                int imageId = value ? R.drawable.ic_collapse_light : R.drawable.ic_expand_light;
                resultsInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, imageId, 0);

            }
        }
    }

    /**
     * Each filter setter passes its value unchanged to the criteria layout and returns this so the
     * presenter can chain several setters.
     */
    SearchView setFilterClosedOrders(boolean value) {
        filtersLayout.setClosedOrdersEnabled(value);
        return this;
    }

    public SearchView setFilterDate(int id, Calendar date) {
        filtersLayout.setDate(id, date);
        return this;
    }

    SearchView setFilterOpenOrders(boolean value) {
        filtersLayout.setOpenOrdersEnabled(value);
        return this;
    }

    SearchView setFilterOrderTotalMinMax(int value1, int value2) {
        filtersLayout.setOrderTotalMinMax(value1, value2);
        return this;
    }

    public SearchView setFilterOrderTotalText(String value) {
        filtersLayout.setOrderTotalText(value);
        return this;
    }

    SearchView setFilterRelation(String value) {
        filtersLayout.setRelations(value);
        return this;
    }

    SearchView setFilterTable(String value) {
        filtersLayout.setTableName(value);
        return this;
    }

    public SearchView setFilterTime(int id, Calendar time) {
        filtersLayout.setTime(id, time);
        return this;
    }

    SearchView setFilterWaiter(String value) {
        filtersLayout.setWaiterName(value);
        return this;
    }

    void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        filtersLayout.setPaymentMethods(paymentMethods);
    }

    /**
     * The criteria layout owns the date and time pickers; id tells it which filter field the
     * picked value belongs to.
     */
    public void showDatePicker(int id, Calendar date) {
        filtersLayout.showDatePicker(id, date);
    }

    public void showTimePicker(int id, Calendar time) {
        filtersLayout.showTimePicker(id, time);
    }

    public void hideOrderReport() {
        reportLayout.setVisibility(View.GONE);
    }

    public void setOrderReportData(OrderData value) {
        reportLayout.setReportData(value);
    }

    /**
     * The report is made visible before it is moved to the given result position.
     */
    public void showOrderReport(int position) {
        reportLayout.setVisibility(View.VISIBLE);
        reportLayout.showReport(position);
    }

    /**
     * A new result set always hides the report, so the list is what shows after a search. The
     * count is read back from the results layout after it has taken the new data.
     */
    public void showSearchQueryResults(OrderSummaryData searchResults) {
        resultsLayout.setSearchResults(searchResults);
        reportLayout.setVisibility(View.GONE);
        reportLayout.setSearchResults(searchResults);
        int ordersCount = resultsLayout.getItemCount();
        // A positive nextPage means more results exist beyond this page, so the plus variant of
        // the count text is used. For example, 20 orders with nextPage 2 format the plus string
        // with 20.
        String ordersCountString = String.format(getString(searchResults.nextPage() > 0 ? R.string.search_resutls_number_plus : R.string.search_results_number), ordersCount);
        // For any orientation other than 3, the label carries the count or a short no-results
        // text, and the title stays the search menu title. For orientation 3, the count moves into
        // the title and the label is shown only when there are no results.
        if (orientation != 3) {
            if (ordersCount > 0) {
                resultsInfo.setText(String.format(Locale.US, getString(R.string.search_results_info_phone), ordersCountString));
            } else {
                resultsInfo.setText(R.string.search_results_none_short);
            }
            setTitle(R.string.start_menu_order_search);
        } else {
            if (ordersCount > 0) {
                resultsInfo.setVisibility(View.GONE);
                setTitle(String.format(getString(R.string.search_results_info_tablet), ordersCountString));
            } else {
                resultsInfo.setText(R.string.search_results_none_long);
                resultsInfo.setVisibility(View.VISIBLE);
                setTitle(R.string.search_results_none_short);
            }
        }
    }

    public void showOrderItemStatus(String tableName, List<String> dishItemStatuses) {
        // The dialog is shown under the tag "StatusDialog".
        DialogFragment dialog = OrderItemStatusDialog.newInstance(tableName, dishItemStatuses);
        showDialog(dialog, "StatusDialog");
    }
}
