/*
 * Screen view for the unexpected-payments search. It finds the filters panel, the results panel,
 * the info label and the results list in the fragment's layout. It merges their UI events into one
 * stream for the presenter and provides setters the presenter calls to update filters, open
 * pickers and show results. The results panel switches between full height and a collapsed strip,
 * and its expanded state is inferred from its current height rather than stored. The orientation
 * is read once at construction and decides how the result count is shown.
 */
package nl.miribex.mpos.ui.unexpectedPayments;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalteto.epos.services.data.PaymentInfo;

import io.reactivex.Observable;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.UiUtils;

public class UnexpectedPaymentView extends WorkspaceView {

    /**
     * Collapsed panel height in dp, converted with UiUtils.getPixels; any panel taller than this
     * counts as expanded.
     */
    private final static int COLLAPSED_RESULTS_PANEL_HEIGHT = 64;

    private final int orientation;
    private UnexpectedPaymentCriteriaLayout filtersLayout;
    private ViewGroup resultsPanel;
    private TextView resultsInfo;
    private UnexpectedPaymentResultsLayout resultsLayout;

    public UnexpectedPaymentView(WorkspaceFragment owner, MainView mainView) {
        super(owner, mainView);

        setPrimaryToolbar(R.id.app_toolbar, R.menu.search_screen_top);

        orientation = getDisplayOrientation();

        final ViewGroup rootView = (ViewGroup) owner.getView();
        // When the fragment has no view yet, the child view fields stay unset.
        if (rootView != null) {
            filtersLayout = rootView.findViewById(R.id.search_filters_panel);
            resultsPanel = rootView.findViewById(R.id.search_results_panel);
            resultsInfo = rootView.findViewById(R.id.search_results_info);
            resultsLayout = rootView.findViewById(R.id.search_results_list);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait, enabling CHANGING transitions animates the panel's height change
                // when it expands or collapses.
                LayoutTransition lt = rootView.getLayoutTransition();
                lt.enableTransitionType(LayoutTransition.CHANGING);
            }
        }
    }

    /**
     * @return aggregated Observable of UI events
     */
    Observable<Event> getEvents() {
        // The click source is rebuilt on each subscription and sets a new listener each time,
        // which is why the presenter shares this stream.
        return Observable.merge(
                // Events from panel with search criteria
                filtersLayout.getEvents(),

                // Events from panel with search results
                Observable.create(emitter -> {

                    if (orientation == Configuration.ORIENTATION_PORTRAIT ||
                            orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        resultsInfo.setOnClickListener(v -> {
                            // Measured at click time. For example, on a screen where 64 dp is 128
                            // px, a 400 px panel reports true, and the presenter then asks for it
                            // to collapse.
                            final Boolean expanded =
                                    resultsPanel.getHeight() > UiUtils.getPixels(COLLAPSED_RESULTS_PANEL_HEIGHT);
                            emitter.onNext(new Event<>(v.getId(), expanded));
                        });
                    }
                }));
    }

    void expandResultsPanel(boolean value) {
        if (resultsPanel != null) {
            final int collapsedHeight = UiUtils.getPixels(COLLAPSED_RESULTS_PANEL_HEIGHT);
            // Does nothing when the panel is already in the requested state; otherwise it sets the
            // height to MATCH_PARENT or to the collapsed pixels and swaps the end icon between
            // collapse and expand.
            final boolean expanded = resultsPanel.getHeight() > collapsedHeight;

            if (value != expanded) {
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) resultsPanel.getLayoutParams();
                lp.height = value ? FrameLayout.LayoutParams.MATCH_PARENT : collapsedHeight;
                resultsPanel.setLayoutParams(lp);

                final int imageId =
                        value ? R.drawable.ic_collapse_light : R.drawable.ic_expand_light;

                resultsInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, imageId, 0);
            }
        }
    }

    /**
     * Returns this so the presenter can chain all four filter setters in one statement.
     */
    UnexpectedPaymentView setFilterDate(int viewId, Calendar cal) {
        filtersLayout.setDate(viewId, cal);
        return this;
    }

    UnexpectedPaymentView setFilterTime(int viewId, Calendar cal) {
        filtersLayout.setTime(viewId, cal);
        return this;
    }

    void showDatePicker(int actionId, Calendar calendar) {
        filtersLayout.showDatePicker(actionId, calendar);
    }

    void showTimePicker(int actionId, Calendar calendar) {
        filtersLayout.showTimePicker(actionId, calendar);
    }


    void showSearchQueryResults(List<PaymentInfo> data) {
        resultsLayout.setSearchResults(data);

        // The count is read from the adapter after the data is set, so a null list counts as 0.
        final int ordersCount = resultsLayout.getItemCount();
        final String ordersCountString = String.format(
                getString(R.string.search_results_number),
                ordersCount);

        // In this branch the count goes into the toolbar title and the info label is hidden unless
        // nothing was found; in the other branch the label shows the count and the title stays
        // fixed.
        if (orientation == 3) {
            // Show info and overall results in the title
            if (ordersCount > 0) {
                resultsInfo.setVisibility(View.GONE);

                setTitle(String.format(
                        getString(R.string.unexpected_payments_results_info_tablet),
                        ordersCountString));
            } else {
                resultsInfo.setText(R.string.unexpected_payments_results_none_long);
                resultsInfo.setVisibility(View.VISIBLE);

                setTitle(R.string.unexpected_payments_results_none_short);
            }
        } else {
            // Indicate number of found payments
            if (ordersCount > 0) {
                resultsInfo.setText(String.format(
                        Locale.US,
                        getString(R.string.unexpected_payments_results_info_phone),
                        ordersCountString));
            } else {
                resultsInfo.setText(R.string.unexpected_payments_results_none_short);
            }

            setTitle(R.string.unexpected_payments_results_title);
        }
    }

}
